// Stands in for the implementations a BungeeCord proxy gives its API interfaces (players, servers,
// connections): a dynamic proxy that answers the methods the project calls and refuses the rest.
package standin.bungee;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public abstract class StandIn implements InvocationHandler {

    @SuppressWarnings("unchecked")
    public <T> T as(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this);
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals": return self == args[0];
            case "hashCode": return System.identityHashCode(self);
            case "toString": return toString();
            default: return call(method.getName(), args == null ? new Object[0] : args);
        }
    }

    protected Object call(String method, Object[] args) {
        throw new UnsupportedOperationException(method + " is not part of the stand-in");
    }
}
