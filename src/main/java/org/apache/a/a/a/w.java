/*
 * Contract with three accessors: a protocol version, an integer status code and a reason phrase
 * string.
 */
package org.apache.a.a.a;

public interface w {

    u getProtocolVersion();
    
    int getStatusCode();
    
    String getReasonPhrase();
    
}
