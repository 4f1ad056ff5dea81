package navegador;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * SUSTITUTO de la parte del navegador que aloja un applet (el plug-in de Java, que aqui no hay):
 * crea el applet, le da su AppletStub y AppletContext (code base: target/classes), lo pone en una
 * ventana, llama a init() y start(), y a stop() y destroy() al cerrarla.
 * Uso: java ... navegador.Navegador clase.del.Applet
 */
public class Navegador implements AppletStub, AppletContext {

	private final Applet applet;
	private final URL codeBase;
	private boolean activo;

	private Navegador(Applet applet) throws MalformedURLException {
		this.applet = applet;
		this.codeBase = Paths.get("target", "classes").toUri().toURL();
	}

	public static void main(String[] args) throws Exception {
		abrir(args[0]);
	}

	// Carga el applet como lo haria la pagina y devuelve el applet ya iniciado.
	public static Applet abrir(String clase) throws Exception {
		Applet applet = (Applet) Class.forName(clase).getDeclaredConstructor().newInstance();
		Navegador navegador = new Navegador(applet);
		applet.setStub(navegador);
		JFrame ventana = new JFrame(clase);
		ventana.add(applet);
		ventana.setSize(800, 450);
		ventana.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ventana.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				navegador.activo = false;
				applet.stop();
				applet.destroy();
			}
		});
		applet.init();
		applet.start();
		navegador.activo = true;
		// Se muestra despues de lo que init haya dejado en la cola de Swing
		SwingUtilities.invokeAndWait(() -> ventana.setVisible(true));
		return applet;
	}

	@Override
	public boolean isActive() {
		return activo;
	}

	@Override
	public URL getDocumentBase() {
		return codeBase;
	}

	@Override
	public URL getCodeBase() {
		return codeBase;
	}

	@Override
	public String getParameter(String nombre) {
		return null;
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int ancho, int alto) {
	}

	@Override
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	@Override
	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	@Override
	public Applet getApplet(String nombre) {
		return null;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	@Override
	public void showDocument(URL url) {
	}

	@Override
	public void showDocument(URL url, String destino) {
	}

	@Override
	public void showStatus(String estado) {
	}

	@Override
	public void setStream(String clave, InputStream stream) {
	}

	@Override
	public InputStream getStream(String clave) {
		return null;
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
