/*
 * Holds process-wide Kafka state in static fields: producer and consumer property sets loaded once
 * from kafka.properties, one shared producer, a fixed pool that runs consumer handlers, and the
 * list of running consumer loops. send blocks until the send completes or 10 seconds pass.
 * runConsumer starts ConsumerProcessor threads, which check isBusy and submit records through
 * addTask. destroy tears everything down.
 */
package com.belvalin.wdphis.kafka;

import com.belvalin.wdphis.utils.PropertiesUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.springframework.stereotype.Component;

@Component
public class KafkaUtils {
	
	private static final Log log = LogFactory.getLog(KafkaUtils.class);
	
	private static final Properties producerProps = new Properties();
	
	private static final Properties consumerProps = new Properties();
	
	private static final String producerPrefix = "kafka.producer.";
	
	private static final String consumerPrefix = "kafka.consumer.";
	
	private static List<ConsumerProcessor> consumers =  new CopyOnWriteArrayList<ConsumerProcessor>();
	
	private static final Producer<String,String> producer;
	
	static{
		Map<String, String> kafaConfig = PropertiesUtil.getPropertiesMapValue("/kafka.properties");
		log.info(kafaConfig);
		// Keys are split by prefix and the prefix is removed, e.g. kafka.producer.acks becomes
		// acks in producerProps; keys with neither prefix are dropped.
		for(String key:kafaConfig.keySet()){
			if(key.startsWith(producerPrefix)){
				producerProps.put(key.substring(producerPrefix.length()), kafaConfig.get(key));
			}else if(key.startsWith(consumerPrefix)) {
				consumerProps.put(key.substring(consumerPrefix.length()), kafaConfig.get(key));
			}
		}
		producer = new KafkaProducer<String,String>(producerProps);
			
	}
	
	/**
	 * Sized at twice the CPU count, e.g. 8 threads on 4 cores; a fixed pool queues extra tasks
	 * without limit, and getTaskCount measures that queue.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()*2);
	
	public  static String send(String topic, String msg)throws Exception {
		String msgid = getUUID();
		String result = "fail:消息发送失败";
		ProducerRecord<String,String> record = new ProducerRecord<String,String>(topic,msgid,msg);
		// The callback's constructor takes its only permit, and Kafka's I/O thread releases it
		// after onFinsh, so trylock below returns true only once the send has completed.
		MyCallBack callback = new MyCallBack(msgid) {
			@Override
			public void onFinsh(RecordMetadata metadata, Exception exception) {
				if(exception!=null) {
					setResult("fail:"+exception.getMessage());
				}else {
					setResult(this.getParam());
				}
			}
		};	
		producer.send(record,callback);
		if(callback.trylock(10)) {
			result = callback.getResult();
        }
		return result;
	}
	
	/**
	 * 用户自定义任务，在线程池中执行
	 * @return 
	 */
	public static Future addTask(ComsumerHandle consumerHandle,ConsumerRecord<String, String> record,Date pullTime) {
		// Handlers can run on as many threads at once as the pool has, so a handler shared between
		// records must tolerate concurrent calls.
		return executor.submit(new ConsumerTask(consumerHandle,record,pullTime));
	}
	
	/**
	    *获得积压的消息条数
	 * @return
	 */
	public synchronized static int getTaskCount() {
      ThreadPoolExecutor tpe=(ThreadPoolExecutor) executor;
	  return tpe.getQueue().size();
    }
	/**
	 * 判断是否消息堆积严重
	 * @return
	 */
	public synchronized static boolean isBusy() {
		// Counts only queued tasks, not running ones: with 8 busy threads and 21 waiting, this is
		// true.
		return (getTaskCount()>20);
	}
	
	public  synchronized boolean isShutdown() {
		if(executor!=null && !executor.isShutdown()) {
			return false;
		}else {
			return true;
		}
	}
	 
	 public  synchronized static String getUUID(){
	        String uuid = UUID.randomUUID().toString();
	        StringBuilder sb=new StringBuilder(32);
	        // Drops the hyphens at positions 8, 13, 18 and 23 of the 36-character UUID text,
	        // leaving 32 hex digits.
	        sb.append(uuid.substring(0, 8))
	            .append(uuid.substring(9, 13))
	            .append(uuid.substring(14, 18))
	            .append(uuid.substring(19, 23))
	            .append(  uuid.substring(24, 36));
	        return sb.toString();
	       
	    }
	 
    public static KafkaConsumer<String,String> getConsumer(List<String> topics) {
    	
  	  KafkaConsumer<String,String> consumer = new KafkaConsumer<String,String>(consumerProps);
  	  consumer.subscribe(topics);
  	  return consumer;
    }
 
    public static KafkaConsumer<String,String> getConsumer() {
		KafkaConsumer<String,String> consumer = new KafkaConsumer<String,String>(consumerProps);
  	    // Subscribes to every topic the cluster lists, minus Kafka's internal offsets topic.
  	    Set<String> topics = consumer.listTopics().keySet();
  	    topics.remove("__consumer_offsets");
  	    consumer.subscribe(topics); 
  	    return consumer;
    }
    
	public static void runConsumer(List<String> topics,ComsumerHandle consumerHandle) {
    	    KafkaConsumer<String,String> consumer = getConsumer(topics);
    	    ConsumerProcessor consumerProcessor = new ConsumerProcessor(consumer, consumerHandle);
	    	consumers.add(consumerProcessor);
	    	new Thread(consumerProcessor).start();
    }
	    
    /**
     * Starts num independent consumers on separate threads, all subscribed to the same topics and
     * sharing one handler.
     */
    public static void runConsumer(List<String> topics,ComsumerHandle consumerHandle,int num) {
    	for(int i=0;i<num;i++) {
    		KafkaConsumer<String,String> consumer = getConsumer(topics);
        	ConsumerProcessor consumerProcessor = new ConsumerProcessor(consumer, consumerHandle);
	    	consumers.add(consumerProcessor);
	    	new Thread(consumerProcessor).start();
    	}
    }
    /**
     * Each step has its own try, so one failure does not skip the rest; executor.shutdown lets
     * already queued tasks finish but rejects new ones.
     */
    public static void destroy() {
    	try{
        	log.info("关闭生产者.....");
        	producer.close();
        }catch(Exception e){
        	log.error(e);
        }
        try{
        	log.info("关闭消费任务线程池.....");
        	if(executor!=null && !executor.isShutdown()) {
        		executor.shutdown();
        	}
        }catch(Exception e){
        	log.error(e);
        }
        for(ConsumerProcessor consumerProcessor:consumers){
            	try{
	            	consumerProcessor.shutdown();
	            	consumers.remove(consumerProcessor);
            	}catch(Exception e){
            		log.error(e);
            	}
        }
    }
}
