/*
 * Exercises a PriorityQueue of ItemValue: it fills the queue, prints it in iteration order, then
 * drains it with poll in priority order. setQueue bounds a queue by removing heads before adding.
 */
import java.util.PriorityQueue;

public class T1 {
    /**
     * Polls the head until size <= max_size, then adds the given item, so the queue can end at
     * max_size+1.
     */
    public void setQueue(PriorityQueue<ItemValue> queue, ItemValue itemValue, int max_size){
	    while(queue.size() > max_size){
		queue.poll();
	    }
	queue.add(itemValue);
    }
    
    public static void main(String[] args){
	PriorityQueue<ItemValue>  queue = new PriorityQueue<ItemValue>();
	queue.add(new ItemValue("dd",(float)1.7));
	queue.add(new ItemValue("bb",(float)1.5));
	queue.add(new ItemValue("aa",(float)1.3));
	queue.add(new ItemValue("cc",(float)1.6));
	// The iterator walks the heap's internal order, which is not guaranteed to be sorted.
	for(ItemValue item:queue){
	    System.out.println(item.getKey() + item.getVal());
	}
	ItemValue item;
	// poll removes elements in the order defined by ItemValue's own compareTo, leaving the queue
	// empty.
	while(queue.size()>0){

	    item = queue.poll();
	    System.out.println(item.getKey() + item.getVal());
	}
	// The queue is empty by now, so this loop and the two below print nothing.
	for(ItemValue it:queue){
	    System.out.println(it.getKey() + it.getVal());
	}

	System.out.println();
	for(ItemValue it:queue){
	    System.out.println(it.getKey() + it.getVal());
	}

	System.out.println();
	for(ItemValue it:queue){
	    System.out.println(it.getKey() + it.getVal());
	}
    }
}
