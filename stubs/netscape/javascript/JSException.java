package netscape.javascript;

/**
 * SUSTITUTO de la excepcion del plug-in de Java del navegador (LiveConnect), que aqui no hay.
 */
public class JSException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
