package com.evrovan.wisdsugg.querylda.lda;

public class Pair implements Comparable
{
    public Object first;
    public Comparable second;

    public Pair (Object key, Comparable value)
    {
        first = key;
        second = value;
    }

    public Pair (Object key, Comparable value, boolean naturalOrder)
    {
        first = key;
        second = value;
    }

    /**
     * @param another
     * @return the result of this.second.compareTo(another.second) if naturalOrder is true
     * other wise, return -this.second.compareTo(another.second)
     */
    public int compareTo(Pair another)
    {
        return naturalOrder ? second.compareTo(another.second) : -second.compareTo(another.second);
    }

    @Override
    public int compareTo(Object o)
    {
        return compareTo((Pair)o);
    }

    /**
     * default: false
     * if set to true, the bigger pair <- that with larger second
     */
    static public boolean naturalOrder = false;
}
