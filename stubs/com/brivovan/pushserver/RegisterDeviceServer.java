package com.brivovan.pushserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the push registration server (push/push_module/register_device.php), which can't be had here.
 * It takes the JSON POST {platform_os, push_token} on loopback, keeps each device by its token and answers
 * {"resultCode":200,"message":...}; a request without a push_token gets resultCode 400.
 */
public class RegisterDeviceServer {

	public static final String PATH = "/push/push_module/register_device.php";

	private final HttpServer server;
	private final Map<String, String> devices = new ConcurrentHashMap<String, String>();

	public RegisterDeviceServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				register(exchange);
			}
		});
		server.start();
	}

	private void register(HttpExchange exchange) throws IOException {
		JsonObject body;
		try {
			body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			body = new JsonObject();
		}
		JsonElement token = body.get("push_token");
		JsonElement platform = body.get("platform_os");
		JsonObject result = new JsonObject();
		if(token == null || token.isJsonNull() || token.getAsString().isEmpty()) {
			result.addProperty("resultCode", 400);
			result.addProperty("message", "push_token is missing");
		} else {
			String platformOs = platform == null || platform.isJsonNull() ? "" : platform.getAsString();
			devices.put(token.getAsString(), platformOs);
			System.out.println("Registered device " + token.getAsString() + " (" + platformOs + ")");
			result.addProperty("resultCode", 200);
			result.addProperty("message", "device registered");
		}
		byte[] reply = result.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** The address that the app's server setting takes. */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + PATH;
	}

	/** The devices registered so far: push_token to platform_os. */
	public Map<String, String> getDevices() {
		return devices;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		RegisterDeviceServer server = new RegisterDeviceServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Registration server listening at " + server.getUrl());
	}
}
