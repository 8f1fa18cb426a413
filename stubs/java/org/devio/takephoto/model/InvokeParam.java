/* Stand-in for the TakePhoto library (served only as an AAR): one TakePhoto call held while its permissions are asked. */
package org.devio.takephoto.model;

import java.lang.reflect.Method;

public class InvokeParam {
    private Object target;
    private Method method;
    private Object[] args;

    public InvokeParam(Object target, Method method, Object[] args) {
        this.target = target;
        this.method = method;
        this.args = args;
    }

    public Object getTarget() {
        return target;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getArgs() {
        return args;
    }
}
