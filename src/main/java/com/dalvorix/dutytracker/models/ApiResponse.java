package com.dalvorix.dutytracker.models;

import com.google.gson.JsonElement;

/**
 * The server's envelope: {"success": bool, "message": string, "data": ...}.
 */
public class ApiResponse {

    private boolean success;
    private String message;
    private JsonElement data;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public JsonElement getData() { return data; }
}
