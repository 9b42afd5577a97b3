/*
 * Builds the POST form of the proxied request: an HttpPost to the stored URL, filled with the
 * client's headers and body, which doAction then executes.
 */
package com.galvovex.proxy.method;

import java.net.MalformedURLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * 
 * POST请求拦截
 * 
 */
public class PostProxy extends MethodProxy {
	public PostProxy(String url, HttpClient client)
			throws MalformedURLException {
		super(url, client);
	}

	@Override
	public HttpRequestBase createHttpRequestBase(HttpServletRequest req,
			HttpServletResponse resp) {
		// 将其转换为父对象，基对象
		HttpRequestBase postObject = new HttpPost(url);
		// 拦截头信息并拷贝
		copyAllHeaders(req, postObject);
		// A failure while copying the body is printed and swallowed, so the request is still
		// returned and sent, possibly without an entity.
		try {
			// 拦截正文并拷贝
			copyBody(req, postObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return postObject;
	}
}
