/*
 * Producer callback that doubles as a one-shot latch: the constructors take the semaphore's single
 * permit, and onCompletion releases it after the subclass's onFinsh. A sender blocked in trylock
 * therefore wakes once the result is set.
 */
package com.belvalin.wdphis.kafka;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.RecordMetadata;

public abstract class MyCallBack implements Callback {
    private Semaphore semp=new Semaphore(1);
    private String param;
    /** 任务返回结果 */
    private String result;
    
    public Semaphore getSemp() {
		return semp;
	}


	public void setSemp(Semaphore semp) {
		this.semp = semp;
	}


	/**
	 * Returns false on timeout or interrupt; when it returns true, the permit is kept, not
	 * released.
	 */
	public boolean trylock(int sec) {
		boolean flag = false;
		try{
			flag =  semp.tryAcquire(sec, TimeUnit.SECONDS);
		}catch(Exception e) {
			flag = false;
		}
		return flag;
	}
	
	public void lock() {
		try {
			semp.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	public void release() {
		 semp.release();
	}
    
    public MyCallBack() {
    	this.lock();
	}
    
    public MyCallBack(String param) {
    	this.param = param;
    	this.lock();
	}


	public String getParam() {
		return param;
	}


	public void setParam(String param) {
		this.param = param;
	}


	public String getResult() {
		return result;
	}


	public void setResult(String result) {
		this.result = result;
	}


	/**
	 * The release sits in finally so that a throwing onFinsh still wakes the waiting sender; the
	 * release also makes the result written in onFinsh visible to that sender.
	 */
	public  void onCompletion(RecordMetadata metadata, Exception exception) {
    	try {
    		onFinsh(metadata, exception);
    	}finally {
    		this.release();
    	}
    }
    
    public abstract void onFinsh(RecordMetadata metadata, Exception exception);
	
}
