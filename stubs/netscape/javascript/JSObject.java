package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * SUSTITUTO de la ventana de la pagina web que da el plug-in de Java del navegador (LiveConnect).
 * call escribe en la salida estandar la funcion y sus argumentos, tal como los recibiria la pagina.
 */
public class JSObject {

	public static JSObject getWindow(Applet applet) throws JSException {
		return new JSObject();
	}

	public Object call(String funcion, Object[] argumentos) throws JSException {
		System.out.println(funcion + "(" + Arrays.stream(argumentos).map(String::valueOf).collect(Collectors.joining(", ")) + ")");
		return null;
	}
}
