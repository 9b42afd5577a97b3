/*
 * Forwards an incoming servlet request to one target URL through an HttpClient and copies the
 * target's status, headers and body back to the servlet response. A subclass builds the outgoing
 * request in createHttpRequestBase, as PostProxy does with copyAllHeaders and copyBody. doAction
 * then executes that request, sets the status, and calls copyHeadersBack before copyBodyBack, so
 * headers are added before the body is written and the output stream closed. The three static
 * arrays drive case-insensitive filtering of request headers, response headers and resource
 * content types. A failure while executing or copying back becomes a 500 error carrying the
 * exception message.
 */
package com.galvovex.proxy.method;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 
 *         代理抽象类，得到代理对象的方法和基本参数
 * 
 */
public abstract class MethodProxy {
	/**
	 * 不传递到目标服务器的请求头
	 */
	static final String[] ignoreHeadersRequest = {
			// 请求头
			"Host", "Server", "Connection", "Content-Length", "Transfer-Encoding" };
	/**
	 * 不传递到客户端的响应头
	 */
	static final String[] ignoreHeadersResponse = {
			// 响应头
			"Server", "Transfer-Encoding" };
	/**
	 * 资源响应头
	 */
	static final String[] ignoreContentTypeResponse = {
			// 资源的内容类型
			"javascript", "css", "png", "image" };
	/**
	 * 创建一个客户端对象
	 */
	final HttpClient client;
	/**
	 * 目标服务器路径
	 */
	final String url;

	/**
	 * 
	 * @param url
	 *            -目标服务器地址
	 * @param client
	 *            -客户端访问对象
	 * @throws MalformedURLException
	 */
	MethodProxy(String url, HttpClient client) throws MalformedURLException {
		// The URL is stored as given and used verbatim by subclasses when they build the outgoing
		// request.
		this.url = url;
		this.client = client;
	}

	/**
	 * 
	 * 创建方法的一个对象
	 * 
	 * @param req
	 *            请求输入流
	 * @param resp
	 *            反馈输出流
	 * @throws IOException
	 */
	public abstract HttpRequestBase createHttpRequestBase(
			HttpServletRequest req, HttpServletResponse resp)
			throws IOException;

	/**
	 * 发送请求的流程：首先由子类调用得到一个代理对象
	 * 
	 * @param req
	 *            请求输入流
	 * @param resp
	 *            反馈输出流
	 * @throws IOException
	 */
	public void doAction(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {
		// 将其转换为父对象，基对象
		HttpRequestBase requestBase = createHttpRequestBase(req, resp);

		// createHttpRequestBase runs outside this try, so an IOException thrown while building the
		// request propagates to the servlet instead of becoming a 500 response.
		try {
			// 调用HTTPCLIENT方法执行请求得到响应对象
			HttpResponse response = client.execute(requestBase);
			// 获得路由状态
			int nResCode = response.getStatusLine().getStatusCode();
			// 路由状态的状态拷贝到客户端反馈页面
			resp.setStatus(nResCode);
			// 响应头处理
			copyHeadersBack(response, resp, req, nResCode);
			// 响应内容处理
			copyBodyBack(response, resp, nResCode);
		} catch (Exception e) {
			e.printStackTrace();
			// 路由错误500抛出是代理服务器自身的原因
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					e.getMessage());
		}
	}

	/**
	 * 请求头参数处理，拷贝的是方法，不是元素
	 * 
	 * @param inRequest
	 *            客户端请求
	 * @param outRequest
	 *            输出流
	 */
	public void copyAllHeaders(HttpServletRequest inRequest,
			HttpRequestBase outRequest) {
		// The servlet API allows getHeaderNames to return null when header access is not
		// permitted, hence the check; the originIp header is still added in that case.
		Enumeration<String> headerNames = inRequest.getHeaderNames();
		if (headerNames != null) {
			while (headerNames.hasMoreElements()) {
				String headerName = headerNames.nextElement();
				/**
				 * 判断请求头的此参数是否需要拷贝
				 */
				if (isRequestHeaderNeedCopy(headerName)) {
					// Each value of a repeated header gets its own addHeader call, so multi-valued
					// headers keep all their values in order.
					Enumeration<String> headerValues = inRequest
							.getHeaders(headerName);
					while (headerValues.hasMoreElements()) {
						String headerValue = headerValues.nextElement();
						outRequest.addHeader(headerName, headerValue);
					}
				}
			}
		}
		// 把客户端地址传给目标服务器
		outRequest.addHeader("originIp", inRequest.getRemoteAddr());
	}

	/**
	 * 正文的拷贝
	 * 
	 * @param inRequest
	 *            请求
	 * @param outRequest
	 *            相应
	 * @throws Exception
	 */
	public void copyBody(HttpServletRequest inRequest,
			HttpRequestBase outRequest) throws Exception {
		// getContentLength is -1 when the length is unknown and 0 for no body; both reach the last
		// branch, which streams the input with length -1 (unknown). Every branch casts to
		// HttpPost, so outRequest must be an HttpPost.
		if (inRequest.getContentLength() > 0) {
			// 表单按参数重新编码；其他正文（multipart、JSON、XML等）原样流式转发
			if (StringUtils.containsIgnoreCase(inRequest.getContentType(),
					"application/x-www-form-urlencoded")) {
				// 创建列表对
				List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
				// getParameterMap includes query-string parameters as well as form fields, and
				// parsing the form consumes the body, which is why this branch rebuilds the
				// entity. Example: a=1&a=2&b=3 yields three pairs a=1, a=2, b=3, re-encoded as
				// UTF-8.
				Map<String, String[]> parameterMap = inRequest.getParameterMap();
				for (String name : parameterMap.keySet()) {
					// 同名参数的每个值都要转发
					for (String value : parameterMap.get(name)) {
						urlParameters.add(new BasicNameValuePair(name, value));
					}
				}
				((HttpPost) outRequest).setEntity(new UrlEncodedFormEntity(
						urlParameters, "UTF-8"));
			} else {
				((HttpPost) outRequest).setEntity(new InputStreamEntity(
						inRequest.getInputStream(), inRequest.getContentLength()));
			}
		} else {
			((HttpPost) outRequest).setEntity(new InputStreamEntity(
					inRequest.getInputStream(), -1));
		}
	}

	/**
	 * 响应的初步参数信息过滤
	 */
	// 请求头处理
	/**
	 * 
	 * @param header
	 *            请求头的头文件名字（参数名）
	 * @return
	 */
	public boolean isRequestHeaderNeedCopy(String header) {
		// Case-insensitive linear match; for example "content-length" returns false, leaving
		// HttpClient to set the length from the new entity.
		for (int i = 0; i < ignoreHeadersRequest.length; i++) {
			if (ignoreHeadersRequest[i].equalsIgnoreCase(header)) {
				// 发现直接退出
				return false;
			}
		}
		return true;
	}

	// 响应头处理
	/**
	 * 
	 * @param header
	 *            响应头的头名称
	 * @return
	 */
	public boolean isResponseHeaderNeedCopy(String header) {
		// Only Server and Transfer-Encoding are dropped, so a Content-Length from the target
		// passes through to the client.
		for (int i = 0; i < ignoreHeadersResponse.length; i++) {
			// 发现直接退出
			if (ignoreHeadersResponse[i].equalsIgnoreCase(header))
				return false;
		}
		return true;
	}

	// 判断是否是资源
	public boolean isResponseContentTypeExist(String contentType) {
		// Lowercases the type and returns true on the first listed fragment it contains;
		// "image/png" matches, while null or empty returns false.
		if (StringUtils.isNotEmpty(contentType)) {
			for (int i = 0; i < ignoreContentTypeResponse.length; i++) {
				if (contentType.toLowerCase().contains(
						ignoreContentTypeResponse[i].toLowerCase())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * 响应头参数拷贝
	 * 
	 * @param inResponse
	 *            目标服务器响应
	 * @param outResponse
	 *            输出
	 * @param req
	 *            请求头信息
	 * @param nResCode
	 *            状态
	 */
	public void copyHeadersBack(HttpResponse inResponse,
			HttpServletResponse outResponse, HttpServletRequest req,
			int nResCode) {
		Header[] headers = inResponse.getAllHeaders();
		for (int i = 0; i < headers.length; i++) {
			if (isResponseHeaderNeedCopy(headers[i].getName())) {// 需要拷贝的拷贝，不需要过滤
				if (headers[i].getName().equalsIgnoreCase("set-cookie")) {
					// 把cookie的path改写为代理自身的路径
					String cookies = "";
					// The cookie is split on ';' and any segment containing "path" in any case is
					// replaced by the fixed path attribute; other segments keep their text plus
					// ';'. Example: "id=5; Path=/app; HttpOnly" gives "id=5;", the fixed path,
					// then " HttpOnly;".
					String[] values = headers[i].getValue().split(";");
					for (int j = 0; j < values.length; j++) {
						if (values[j].toLowerCase().contains("path")) {
							cookies += "path=/EzProxy/;";
						} else {
							cookies += values[j] + ";";
						}
					}
					outResponse.addHeader(headers[i].getName(), cookies);
				} else {
					outResponse.addHeader(headers[i].getName(),
							headers[i].getValue());
				}
			}
		}
	}

	public void copyBodyBack(HttpResponse inResponse,
			HttpServletResponse outResponse, int nResCode) throws IOException {

		// The whole entity is buffered in memory, then written; closing the servlet stream commits
		// the response. consume then finishes the entity so the connection can be released. A null
		// entity writes no body.
		HttpEntity entity = inResponse.getEntity();
		if (entity != null) {
			byte[] b = IOUtils.toByteArray(entity.getContent());
			OutputStream out = outResponse.getOutputStream();
			out.write(b);
			out.flush();
			out.close();
			EntityUtils.consume(entity);
		}
	}

	/**
	 * 数据转输
	 * 
	 * @param is
	 *            输入流
	 * @param ou
	 *            输出流
	 * @throws IOException
	 */
	public void transfer(InputStream is, OutputStream ou) throws IOException {
		// Copies in 1024-byte chunks until read returns -1; neither stream is flushed or closed
		// here, so the caller keeps ownership of both.
		byte[] data = new byte[1024];
		int i;
		while ((i = is.read(data)) != -1) {
			ou.write(data, 0, i);
		}
	}
}
