/*
 * Holds the parsed route reply: a status flag plus a nested response that carries the encoded
 * polyline string, which callers read only through the getters.
 */
package com.draremex.pojo.classes;

/**
 * Reply of /taxi/api/v2/driver/route:
 * {"status":true,"response":{"route":"<Google encoded polyline>"}}.
 */
public class Route {

    private Boolean status;
    private Response response;

    public Boolean getStatus() {
        return status;
    }

    public Response getResponse() {
        return response;
    }

    public static class Response {
        private String route;

        public String getRoute() {
            return route;
        }
    }
}
