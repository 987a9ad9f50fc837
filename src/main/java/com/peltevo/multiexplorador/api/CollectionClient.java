package com.peltevo.multiexplorador.api;

import b.a.a.b.l;
import b.a.a.b.p;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class CollectionClient {
	
	public static ApiResponse uploadToCollection(
			final InputStream stream, final long size, final String collectionUrl,
			final String displayName, final String mediaType, final String authorization,
			final ProgressListener progress	) throws UnsupportedEncodingException {		
		
		p httpClient= new p();
		ApiResponse fileResponse = createFile(collectionUrl, displayName, mediaType, authorization);
		String url=fileResponse.getHeader("Location").l()+"/data";
				
		b.a.a.b.c.h httpPut = new b.a.a.b.c.h(url);
		
		ProgressContent content= new ProgressContent(stream, size, mediaType, progress);
		httpPut.a(content);
		
		httpPut.a("Authorization", authorization);
		httpPut.a("User-Agent", "MultiExplorador Android API/1.0");
		httpPut.a("Content-Length", ""+size);
		
		httpClient.a(httpPut);
		int status= httpPut.f();
		String location = url.replace("/data", "");
		l[] headers = httpPut.r();
		ApiResponse response= new ApiResponse(status, location, headers);
		
		return response;
	}
	
	public static ApiResponse getCollection(final String url,
			final String authorization) {
		
		ApiResponse response= null;
		try {
			p httpClient= new p();
			b.a.a.b.c.b_2 httpget= new b.a.a.b.c.b_2(url);
			
			httpget.a("Authorization", authorization);
			httpget.a("User-Agent", "MultiExplorador Android API/1.0");
			
			httpClient.a(httpget);
			int status= httpget.f();
			String body= httpget.u();
			l[] headers= httpget.r();
			
			response= new ApiResponse(status, body, headers);
		} catch (Exception e) {
		}
		return response;
	}
	
	public static ApiResponse createFolder(final String url, 
			final String displayName, final String authorization) {
		
		ApiResponse response= null;
		try {
			String xmlContent = buildFolderNameXml(displayName);
			
			p httpClient= new p();
			b.a.a.b.c.g httpPost = new b.a.a.b.c.g(url);
			b.a.a.b.c.j entity = new b.a.a.b.c.j(xmlContent, "application/xml", "UTF-8");
			
			httpPost.a("Authorization", authorization);
			httpPost.a("User-Agent", "MultiExplorador Android API/1.0");

			httpPost.a(entity);
			
			httpClient.a(httpPost);
			
			int status= httpPost.f();
			String body= httpPost.u();
			l[] headers= httpPost.r();
			
			response= new ApiResponse(status, body, headers);
		} catch (Exception e) {
		}
		return response;
	}
	
	public static ApiResponse updateEntry(String valor, final String url,
			final String tipo, final String authorization) {
		ApiResponse response= null;
		try {
			
			String body = "";
			
			if (tipo.equals("renombrarCarpeta"))
			{
				body= buildFolderNameXml(valor);
			}
			else if (tipo.equals("moverCarpeta"))
			{
				String parent = valor;
				body= buildFolderParentXml(parent);
			}
			else if (tipo.equals("renombrarFichero"))
			{
				String displayName = valor;
				String mediaType = "";
				body= buildFileXml(displayName, mediaType);
			}
			else if (tipo.equals("moverFichero"))
			{
				String parent = valor;
				body= buildFileParentXml(parent);
			}
			else if (tipo.equals("enlaceFichero"))
			{
				body= buildPublicLinkXml(valor);
			}
			
			p httpClient= new p();
			b.a.a.b.c.h httpPut = new b.a.a.b.c.h(url);
			b.a.a.b.c.j entity = new b.a.a.b.c.j(body, "application/xml", "UTF-8");			
			httpPut.a(entity);
			httpPut.a("Authorization", authorization);
			httpPut.a("User-Agent", "MultiExplorador Android API/1.0");
			
			httpClient.a(httpPut);
			int status= httpPut.f();
			String rbody= httpPut.u();
			l[] headers= httpPut.r();
			response= new ApiResponse(status, rbody, headers);
		} catch (Exception e) {
		}
		return response;
	}
	
	private static String buildPublicLinkXml(String valor) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "< file>"
				+ "<publicLink enabled=\"%s\"/>"
				+ "< /file>";
		return String.format(xml, valor);
	}

	public static ApiResponse deleteResource(final String url, final String authorization) {
		
		p httpClient= new p();
		b.a.a.b.c.e httpdel = new b.a.a.b.c.e(url);
		
		httpdel.b("Authorization", authorization);		
		httpClient.a(httpdel);
		int status= httpdel.f();
		String body= httpdel.u();
		l[] headers= httpdel.r();
		
		ApiResponse response= new ApiResponse(status, body, headers);
		return response;
	}
	
	private static ApiResponse createFile(final String collectionUrl, 
			final String displayName, final String mediaType, 
			final String authorization) throws UnsupportedEncodingException {

		String xmlContent = buildFileXml(displayName, mediaType);
		p httpClient= new p();
		b.a.a.b.c.g httpPost = new b.a.a.b.c.g(collectionUrl);
		b.a.a.b.c.j entity = new b.a.a.b.c.j(xmlContent, "application/xml", "UTF-8");
		httpPost.a("Authorization", authorization);
		httpPost.a("User-Agent", "MultiExplorador Android API/1.0");
		
		httpPost.a(entity);
		httpClient.a(httpPost);
		int status= httpPost.f();
		String body= httpPost.u();
		l[] headers= httpPost.r();
		
		ApiResponse response= new ApiResponse(status, body, headers);
		return response;
	}
	
	private static String buildFolderNameXml(String displayName) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<folder>"
				+ "<displayName>%s</displayName>"
				+ "</folder>";
		return String.format(xml, displayName);
	}
	
	public static InputStream downloadStream(final String url, final String authorization) {
		
		p httpClient = new p();
		b.a.a.b.c.e httpget = new b.a.a.b.c.e(url + "/data");
		httpget.a("Authorization", authorization);
		httpget.a("User-Agent", "MultiExplorador Android API/1.0");
		httpClient.a(httpget);
		InputStream stream=httpget.g();
		return stream;
		
	}
	
	private static String buildFolderParentXml(String valor) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "<folder>"
				+ "<parent>%s</parent>"
				+ "</folder>";
		return String.format(xml, valor);
	}
	
	public static ApiResponse getResource(final String url, final String authorization) {
		
		 p httpClient = new p(); 
		 b.a.a.b.c.e httpget = new b.a.a.b.c.e(url); 
		 httpget.a("Authorization", authorization);
		 httpget.a("User-Agent", "MultiExplorador Android API/1.0");
		 httpClient.a(httpget); 
		 int status= httpget.f(); 
		 String body= httpget.u(); 
		 l[] headers= httpget.r();
		 ApiResponse response= new ApiResponse(status, body, headers);

		return response;
	}
	
	private static String buildFileParentXml(String valor) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "< file>"
				+ "<parent>%s</parent>"
				+ "< /file>";
		return String.format(xml, valor);
	}
	private static String buildFileXml(String displayName, String mediaType) {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
				+ "< file>"
				+ "<displayName>%s</displayName>"
				+ "<mediaType>%s</mediaType>"
				+ "< /file>";
		return String.format(xml, displayName, mediaType);
	}
}
