package com.ralvalor.multichip.param;

/**
 * Plain holder. Fields left unset keep Java defaults: 0 or null.
 */
public class ResultBean<T> {

    public int ret; //错误码值
    public String msg; //错误信息
    public long retHandle; //handler值
    public T result; //所需要的结果
}
