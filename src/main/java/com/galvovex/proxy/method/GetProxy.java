/*
 * Builds the outgoing request for a proxied GET: a plain HttpGet to the stored target url that
 * carries the client's copied headers and has no body, returned as the base request type.
 */
package com.galvovex.proxy.method;

import java.net.MalformedURLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * 
 * GET请求拦截
 * 
 */
public class GetProxy extends MethodProxy {
	public GetProxy(String url, HttpClient client)
			throws MalformedURLException {
		super(url, client);
	}

	@Override
	public HttpRequestBase createHttpRequestBase(HttpServletRequest req,
			HttpServletResponse resp) {
		// 将其转换为父对象，基对象；GET没有正文，只拷贝头信息
		HttpRequestBase getObject = new HttpGet(url);
		// 拦截头信息并拷贝
		copyAllHeaders(req, getObject);
		return getObject;
	}
}
