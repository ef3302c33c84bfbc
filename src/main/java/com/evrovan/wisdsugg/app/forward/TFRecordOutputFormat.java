package com.evrovan.wisdsugg.app.forward;

/**
 * Declares an empty class with no fields or methods.
 */
public class TFRecordOutputFormat {}
