/*
 * Wraps a native word segmenter from the jniseg library behind an object holding two native
 * handles, a segmenter and a work buffer, both created in the constructor with size 1<<16 (65536).
 * setup passes options to the segmenter, segment and segmentOutstr send both handles with the
 * input and fill the caller's lists, and release frees them; construct first and release last.
 */
package com.evrovan.wisdsugg.querylda.segmentor;

import java.util.List;

public class IndexSegmentor {
static 
{
	try {
		System.loadLibrary("jniseg");
	} catch (Exception e) {
		System.err.println("load libs error");
	}   
}
private static native long createWordSeg(int tBufSize); // 创建对象
private static native long createBuf(int tBufSize); // 创建对象
private static native boolean releaseWordSeg(long tWordSeg); // 销毁对象
private static native boolean releaseBuf(long tBuf); // 销毁对象
private static native void setupSegmentor(long tWordSeg,
          boolean extSeg, boolean nameRec, boolean textSeg,
          int nameRecPerf); // 初始化参数
private static native boolean segment(long tW, 
        long tBuf, 
        String strinput,
        List terms,
        int keyfield); // 执行分词功能
private static native boolean segmentOutstr(long tW, 
        long tBuf, 
        String strinput,
        List terms,
        List outstr,
        int keyfield);// 执行分词功能
private long segHandle = 0;
private long bufHandle = 0;

//先创建
public IndexSegmentor() 
{
  segHandle = createWordSeg(1<<16);
  bufHandle = createBuf(1<<16);
}
//最后调用
public boolean release()
{
  // Both handles are zeroed whether or not the native release succeeds, so isCreated reports false
  // afterwards in either case.
  if (releaseWordSeg(segHandle) && releaseBuf(bufHandle)) {
    System.err.println("release success");
    segHandle = 0;
    bufHandle = 0;
    return true;
  } else {
    segHandle = 0;
    bufHandle = 0;
    return false;
  }
}
public boolean isCreated()
{
  return segHandle != 0;
}
public void setup(boolean extSeg, boolean nameRec, boolean textSeg, int nameRecPerf)
{
    setupSegmentor(segHandle, extSeg, nameRec, textSeg, nameRecPerf);
}

public boolean segment (String strinput,
        List terms, 
        int keyfield) 
{

    return segment(segHandle, bufHandle, strinput, terms, keyfield);
}

public boolean segmentOutstr(String strinput,
        List terms,             
        List outstr,
        int keyfield)
{
    return segmentOutstr(segHandle, bufHandle, strinput, terms, outstr, keyfield);
}
}
