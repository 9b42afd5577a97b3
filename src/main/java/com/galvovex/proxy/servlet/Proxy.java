/*
 * Servlet entry point that takes the target address from the "url" parameter and forwards GET
 * requests through GetProxy and POST requests through PostProxy. Each call creates its own
 * DefaultHttpClient and shuts down its connection manager in a finally block, even when forwarding
 * throws.
 */
package com.galvovex.proxy.servlet;

import com.galvovex.proxy.method.GetProxy;
import com.galvovex.proxy.method.PostProxy;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

/**
 * 
 * 真正入口的代理对象接口
 * 
 */
public class Proxy extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private final static Logger logger = Logger.getLogger(Proxy.class);

	/**
	 * 处理GET的请求
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// 首先将其请求的url进行解码，得到真正的url地址
		String realUrl = URLDecoder.decode(req.getParameter("url"), "UTF-8");
		logger.debug("GET请求转换后地址：" + realUrl);
		// Redirect following is turned off so a 3xx status and its Location header reach the
		// client through copyHeadersBack.
		DefaultHttpClient client = new DefaultHttpClient();
		// 不自动跟随重定向，交给客户端处理
		client.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
		// 直接调用get
		GetProxy get = new GetProxy(realUrl, client);
		try {
			get.doAction(req, resp);
		} finally {
			// 每个请求一个客户端，用完关闭它的连接
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * 处理POST的请求
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// The encoding must be set before the first getParameter call for form fields to decode as
		// UTF-8; for form posts this call also parses the body, so copyBody later rebuilds it from
		// the parameter map.
		req.setCharacterEncoding("UTF-8");
		String realUrl = req.getParameter("url");
		logger.debug("POST请求转换后地址：" + realUrl);
		// Unlike doGet, the url is not passed through URLDecoder and redirect handling keeps the
		// client default.
		DefaultHttpClient client = new DefaultHttpClient();
		PostProxy post = new PostProxy(realUrl, client);
		try {
			post.doAction(req, resp);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
