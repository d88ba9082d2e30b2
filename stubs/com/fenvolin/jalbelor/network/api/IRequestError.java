// Stand-in for the host's network library: why a request failed.
package com.fenvolin.jalbelor.network.api;

public interface IRequestError {
    String getMessage();
}
