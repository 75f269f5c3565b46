/*
 * Exposes an HTTP endpoint that publishes the request's data parameter to the Kafka topic named in
 * the path through the shared KafkaUtils producer, and answers with a small JSON status string:
 * code 1 with the message id on success, code 0 otherwise. When the bean is destroyed it calls
 * KafkaUtils.destroy to shut down the shared Kafka resources.
 */
package com.belvalin.wdphis.controller;

import com.belvalin.wdphis.kafka.KafkaUtils;

import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class KafkaController {
	
	private static final Log log = LogFactory.getLog(KafkaController.class);
	
	@ResponseBody
    @RequestMapping(value ="/sendKafka/{topic}")
    public String sendKafka(HttpServletRequest request, HttpServletResponse response, @PathVariable("topic") String topic){
		response.setContentType("text/html;charset=UTF-8");
		response.addHeader("Access-Control-Allow-Origin", "*");
		String result = null;
		try {
			String data = request.getParameter("data");
			if(StringUtils.isNotBlank(data)){
				log.info("前端调用发送Kafka队列消息："+data);
				String msgid = KafkaUtils.send(topic, data);
				// KafkaUtils.send reports failure, including its 10-second timeout, as a string
				// starting with "fail:"; the prefix is stripped and the rest becomes the JSON msg
				// through the catch below.
				if(msgid.startsWith("fail:")){
					throw new Exception(msgid.substring("fail:".length()));
				}
				result = "{\"code\":\"1\",\"msg\":\"添加到消息队列成功\",\"msgid\":\""+msgid+"\"}";
			}else{
				result = "{\"code\":\"0\",\"msg\":\"消息内容不能为空\"}";
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = "{\"code\":\"0\",\"msg\":\""+e.getMessage()+"\"}";
		}
		return result;
    }
	@PreDestroy
	public void shutdown(){
		KafkaUtils.destroy();
	}
}
