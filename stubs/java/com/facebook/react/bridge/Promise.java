/* Stand-in for React Native (served only as an AAR): the JS promise a module method settles. */
package com.facebook.react.bridge;

public interface Promise {

    void resolve(Object value);

    void reject(String code, String message);
}
