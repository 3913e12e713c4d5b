/*
 * Stand-in host: the system class loader the stand-in server's JVM starts with
 * (-Djava.system.class.loader=standin.SystemClassLoader), a URLClassLoader as on Java 8,
 * so that a plugin can add a jar to it.
 */
package standin;

import java.net.URL;
import java.net.URLClassLoader;

public class SystemClassLoader extends URLClassLoader {
	public SystemClassLoader(ClassLoader parent) {
		super(new URL[0], parent);
	}
}
