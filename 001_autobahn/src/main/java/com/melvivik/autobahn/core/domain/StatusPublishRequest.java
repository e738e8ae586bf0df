/*
 * Wraps an aurora Status for publishing and turns it into JSON with one Gson instance shared by
 * all requests.
 */
package com.melvivik.autobahn.core.domain;

import com.google.gson.Gson;
import com.melvivik.autobahn.common.domain.aurora.Status;

public class StatusPublishRequest {
    private Status status;

    private static Gson gson = new Gson();

    public StatusPublishRequest(Status status) {
        this.status = status;
    }

    public Status getStatus() {
          return this.status;
    }

    public String getJson() {
        // Gson writes a null status as the JSON text null.
        return gson.toJson(status);
    }

    @Override
    public String toString() {
        return "StatusRequest{" +
                "status=" + status +
                '}';
    }
}
