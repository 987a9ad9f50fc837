package com.peltevo.multiexplorador.api;

import b.a.a.b.l;
import b.a.a.b.p;

public class UserClient {
	
	public static ApiResponse getUser(final String authorization) {
		
		p httpClient= new p();
		b.a.a.b.c.e httpget= new b.a.a.b.c.e("https://api.sugarsync.com/user");
		httpget.a("Authorization", authorization);	
		httpget.a("User-Agent", "MultiExplorador Android API/1.0");
		httpClient.a(httpget);
		int status= httpget.f();
		String body= httpget.u();
		l[] headers= httpget.r();
		
		ApiResponse response= new ApiResponse(status, body, headers);
		
		return response;
	}
	
}
