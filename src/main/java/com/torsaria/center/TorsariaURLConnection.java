/*
 * Sends HTTP requests through the Apache HttpClient and tags each one with a hashed device
 * identifier header. For GET, params are appended to the URL. For POST, the body is gzipped, a
 * gzip reply is requested, and a compressed reply is unzipped before being read as text. Every
 * request goes through getHttpResponse, which connects directly or, when SDKUtils.isCmwap reports
 * a WAP network, through a WAP proxy with an explicit target host. Both routes end in getResponse,
 * and failures come back as null (GET) or "" (POST).
 */
package com.torsaria.center;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torsaria.client.util.WPStringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class TorsariaURLConnection{
	private Context context = null;
	private static final String URL_CONNECTION = "AppURLConnection";
	
	/**
	 * Headers are passed around as "name;value" strings and split on ';' in getResponse, so only
	 * the text before a second ';' in a value reaches the request.
	 */
	private static final String HEADER_NAME = "Udid";
	
	public TorsariaURLConnection(Context context){
		this.context = context;
	}
	

	/**
	 * 使用post方法，提交数据请求
	 * @param pathUrl
	 * @param params
	 * @return
	 */
	public String connectPostToURL(String pathUrl, String params){
		// getData gzips params and the result becomes the POST body; post returns "" on any
		// failure.
		return post(getData(params), pathUrl);
	}
	
	/**
	 * params must already form the query part, including any '?' or '&'. A null HttpResponse makes
	 * getEntity throw, which is caught, so the result is then null.
	 */
	public String connectToURL(String url, String params){
		String response = null;
		String udid = getUdid();
		try {
				String requestURL = (url+params).replaceAll(" ", "%20"); 
				List<String>headerList = new ArrayList<String>();
				headerList.add(HEADER_NAME + ";" + udid);
				HttpResponse httpResponse = getHttpResponse(requestURL, headerList, null);
				HttpEntity entity = httpResponse.getEntity();
				response = EntityUtils.toString(entity);
		} catch (Exception e) {
			e.printStackTrace();		
		}
		return response;
	}
	
	/**
	 * The gzip stream writes into a buffered stream over the byte array, so bytes only reach the
	 * array when close flushes the buffer and writes the gzip trailer.
	 */
	public byte[] getData(String params) {  
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();  
          
        DataOutputStream dataOutputStream = new DataOutputStream(arrayOutputStream);
        GZIPOutputStream zos = null;  
          
        try {  
            zos = new GZIPOutputStream(new BufferedOutputStream(dataOutputStream));  
            zos.write(params.getBytes());  
        } catch (Exception e) {} finally {  
            if(null != zos) {  
                try {  
                    zos.close();  
                } catch (IOException e) {}  
            }  
              
        }  
          
        // This runs after the close in finally, so the array holds the finished gzip stream, or
        // whatever was written before an exception.
        return arrayOutputStream.toByteArray();  
 }  
	
	/**
	 * 使用post请求，提交数据。
	 * @param data
	 * @param url
	 * @return
	 */
	public String post(byte[] data,String url) {
			String response = "";
			try {	
				ByteArrayEntity entity = new ByteArrayEntity(data);
				String requestURL = url.replaceAll(" ", "%20");
				List<String>headerList = new ArrayList<String>();
				headerList.add(HEADER_NAME + ";" + getUdid());
				headerList.add("Accept-Encoding" + ";" + "gzip");
				HttpResponse httpResponse = getHttpResponse(requestURL, headerList, entity);
				HttpEntity response_entity = httpResponse.getEntity();
				// The Content-Encoding value is matched by substring, so "x-gzip" also triggers
				// decompression.
				if (response_entity.getContentEncoding() != null && response_entity.getContentEncoding().getValue().contains("gzip")) {
					// 服务器按 Accept-Encoding 压缩了回应, 先解压
					InputStreamEntity unzipped = new InputStreamEntity(new GZIPInputStream(response_entity.getContent()), -1);
					unzipped.setContentType(response_entity.getContentType());
					response_entity = unzipped;
				}
				response = EntityUtils.toString(response_entity);
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			return response;
	}
	
	/**
	 * 得到Udid
	 * @return
	 */
	private String getUdid() {
		String sUdid = "";
		try {
			// 读取Udid
			sUdid = SDKUtils.getUdid(context);
			// The id falls back from the SDKUtils udid to "mac" plus the MAC address without
			// colons, then to "EMULATOR". A null MAC address throws, and the method returns "".
			if (WPStringUtils.isEmptyOrNull(sUdid)) {
				sUdid = "mac" + SDKUtils.getMac_Address(context).replaceAll(":", "");
				if (WPStringUtils.isEmptyOrNull(sUdid)) {
					sUdid = "EMULATOR";
				}
			}
			// The lowercased id gets a fixed suffix before hashing, so the header carries the
			// 32-character lowercase hex MD5 of that string rather than the raw id.
			sUdid = sUdid.toLowerCase() + "developer@example.com";
			sUdid = toMD5(sUdid.getBytes()).toLowerCase();
		} catch (Exception e) {}
		return sUdid;
	}
	
	
	/**
	 * A null entity later means GET and a non-null one means POST.
	 */
	protected HttpResponse getHttpResponse(
			String url, List<String> headerList, ByteArrayEntity entity){
		HttpResponse response = null;
		if (!SDKUtils.isCmwap(context)) {
			response = getHttpResponseFromHttp(url, headerList, entity);
		}else{
			response = getHttpResponseFromWap(url, headerList, entity);
		}
		return response;
	}
	
	protected HttpResponse getHttpResponseFromWap(String url, List<String> headerList, ByteArrayEntity entity){
		HttpResponse response = null;
		try {
			String requestURL = url.replaceAll(" ", "%20");
			
			HttpHost proxy = null;
			final ConnectivityManager pConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo networkInfo = pConnectivityManager.getActiveNetworkInfo();
			// The extra info names the mobile access point. A name containing "ctwap" selects the
			// CT_WAP proxy; any other case, including a null NetworkInfo, selects CM_WAP, both on
			// port 80.
			if (networkInfo != null && networkInfo.getExtraInfo() != null && networkInfo.getExtraInfo().toLowerCase().contains("ctwap")){
				proxy = new HttpHost(TorsariaCenter.Config.HOSTNAME_CT_WAP, 80, "http");
			}else{
				// 其他wap接入点的代理ip
				proxy = new HttpHost(TorsariaCenter.Config.HOSTNAME_CM_WAP, 80, "http");
			}
			
			HttpHost host = null;
			if(requestURL.startsWith("http://svc")){
				host = new HttpHost("svc.sdk-center.example", 80, "http");
				requestURL = requestURL.replaceFirst("http://svc.sdk-center.example", "");
			}else{
				String ip_path = requestURL.substring(requestURL.indexOf("http://") + 7,
						requestURL.indexOf("/", requestURL.indexOf("http://") + 8));
				String http_ip_path = requestURL.substring(0,
						requestURL.indexOf("/", requestURL.indexOf("http://") + 8));
				host = new HttpHost(ip_path, 80, "http");
				requestURL = requestURL.replaceFirst(http_ip_path, "");
			}
			response = getResponse(requestURL, host, proxy, entity, headerList);
		} catch (Exception e) {
		}
		return response;
	}
	
	protected HttpResponse getHttpResponseFromHttp(String url, List<String> headerList, ByteArrayEntity entity) {
		HttpResponse response = null;
		String requestURL = url;
		try {
			requestURL = requestURL.replaceAll(" ", "%20");
			response = getResponse(requestURL, null, null, entity, headerList);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;

	}
	
	/**
	 * Each call builds a fresh DefaultHttpClient. Any exception is printed and null is returned,
	 * so callers must cope with a null response.
	 */
	private HttpResponse getResponse(String requestURL, HttpHost host, HttpHost proxy, ByteArrayEntity entity, 
			List<String> headerList) 
	{
		HttpResponse response = null;
		try {
			try {
				// 建立请求
				HttpRequestBase request = null;
				if (entity == null) {
					request = new HttpGet(requestURL);
				} else {
					request = new HttpPost(requestURL);
					((HttpPost) request).setEntity(entity);
				}
				
				if(headerList != null && headerList.size() > 0){
					for(String header : headerList){
						String[] headers = header.split(";");
						request.setHeader(headers[0], headers[1]);
					}
				}
				
				// 设置超时时间
				HttpParams httpParameters = new BasicHttpParams(); 
				// The connection must open within 15 000 ms, and each socket read may wait up to
				// 30 000 ms.
				int timeoutConnection = 15*1000; 
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); 
				int timeoutSocket = 2*15*1000; 
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); 
				
				HttpClient client = new DefaultHttpClient(httpParameters);
				// The proxy route needs both values: the proxy becomes the default route, and the
				// path-only request is sent to the given host.
				if(host != null && proxy != null){
					client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,proxy);   
					response = client.execute(host, request);
				}else{
					response = client.execute(request);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			throw e;
		}
		return response;
	}
	
	protected String toMD5(byte[] value) {
		String md5 = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(value);
			md5 = toHexString(digest.digest(), "");
		} catch (Exception e) {
		}
		return md5;
	}

	protected String toHexString(byte[] b, String separator) {
		StringBuilder sb = new StringBuilder();
		for (byte c : b) {
			// Masking with 0xFF turns byte -1 into 255, giving "ff". One-digit results are padded,
			// so 10 becomes "0a", and every byte yields exactly two characters.
			String s = Integer.toHexString(c & 0xFF);
			if (s.length() == 1)
				sb.append("0");
			sb.append(s).append(separator);
		}
		return sb.toString();
	}
	
}
