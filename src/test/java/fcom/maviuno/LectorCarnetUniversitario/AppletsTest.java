/*
 * Runs each applet through Navegador with the simulated reader, where copying a sample file to
 * TARJETA inserts a card and deleting it removes the card. The tests check what the user would
 * see: the text of every text component in one BorderLayout zone of the content pane, plus the
 * lines JSObject.call prints to standard output. Applets that refresh the screen from their own
 * thread are checked by polling with esperar. Every test starts with no card and with System.out
 * captured, and restores it afterwards.
 */
package fcom.maviuno.LectorCarnetUniversitario;

import static fcom.maviuno.LectorCarnetUniversitario.ReadSmartCardTest.TARJETA;
import static fcom.maviuno.LectorCarnetUniversitario.ReadSmartCardTest.insertar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import navegador.Navegador;

/**
 * Cada applet cargado como en el navegador, con el lector simulado: se lee lo que ve el usuario.
 */
public class AppletsTest {

	/**
	 * Expected CENTER texts, one for each card file from 0001 to 0005; VACIOS is the cleared form
	 * after a card is removed.
	 */
	private static final List<String> ANA = List.of("anagarrui", "12345678Z", "Ana García Ruiz", "PAS", "0412345678");
	private static final List<String> LUIS = List.of("luimormar", "87654321X", "Luis Moreno Martín", "Alumno", "0498765432");
	private static final List<String> VACIOS = List.of("", "", "", "", "");
	/**
	 * Same text ReadSmartCard puts in its CardException when no card is present.
	 */
	private static final String SIN_TARJETA = "No hay ninguna tarjeta en el lector";

	/**
	 * Collects what JSObject.call prints, so a test can see which page function was called and
	 * with which arguments.
	 */
	private final ByteArrayOutputStream salida = new ByteArrayOutputStream();
	private final PrintStream salidaEstandar = System.out;

	@Before
	public void preparar() throws Exception {
		// Without this, a card file left behind by another test would already count as inserted.
		Files.deleteIfExists(TARJETA);
		System.setOut(new PrintStream(salida, true, StandardCharsets.UTF_8));
	}

	@After
	public void restaurar() {
		System.setOut(salidaEstandar);
	}

	private static JApplet abrir(String applet) throws Exception {
		return (JApplet) Navegador.abrir("fcom.maviuno.LectorCarnetUniversitario." + applet);
	}

	// Panel de una zona de la ventana (BorderLayout.CENTER, SOUTH...)
	private static Container zona(JApplet applet, String zona) {
		// Assumes the content pane uses BorderLayout; an empty zone gives null, and anadirTextos
		// then adds nothing, so the result is an empty list.
		return (Container) ((BorderLayout) applet.getContentPane().getLayout()).getLayoutComponent(zona);
	}

	// Textos de los campos de una zona de la ventana
	private static List<String> textos(JApplet applet, String zona) {
		List<String> textos = new ArrayList<>();
		anadirTextos(zona(applet, zona), textos);
		return textos;
	}

	/**
	 * Walks depth first in child order and treats a text component as a leaf; labels and buttons
	 * add no text.
	 */
	private static void anadirTextos(Component componente, List<String> textos) {
		if (componente instanceof JTextComponent) {
			textos.add(((JTextComponent) componente).getText());
		} else if (componente instanceof Container) {
			for (Component hijo : ((Container) componente).getComponents()) {
				anadirTextos(hijo, textos);
			}
		}
	}

	private static void esperar(Object esperado, Supplier<Object> visto) throws InterruptedException {
		// Checks up to 200 times, 50 ms apart (about 10 s), and stops at the first match; on
		// timeout the assertion reports the last value seen.
		for (int i = 0; i < 200 && !esperado.equals(visto.get()); i++) {
			Thread.sleep(50);
		}
		assertEquals(esperado, visto.get());
	}

	private String salida() {
		return new String(salida.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void infoUISigueLeyendoYPasaElUvusALaPagina() throws Exception {
		JApplet applet = abrir("InfoUI");
		esperar(List.of(SIN_TARJETA), () -> textos(applet, BorderLayout.SOUTH));

		insertar("tarjeta-ana.properties");
		esperar(ANA, () -> textos(applet, BorderLayout.CENTER));
		esperar(List.of("Lectura OK"), () -> textos(applet, BorderLayout.SOUTH));
		// JSObject.call prints the page function together with the UVUS it received.
		esperar(true, () -> salida().contains("writeToContainer(anagarrui)"));

		Files.delete(TARJETA);
		esperar(VACIOS, () -> textos(applet, BorderLayout.CENTER));
		// Empty parentheses mean the call carried no argument text once the card was gone.
		esperar(true, () -> salida().contains("writeToContainer()"));

		// Parado con la tarjeta dentro, el hilo termina: ya no ve que se saca
		insertar("tarjeta-luis.properties");
		esperar(LUIS, () -> textos(applet, BorderLayout.CENTER));
		// Waits for the reading thread to end before removing the card; 500 ms later the form must
		// still show the old data.
		applet.stop();
		Thread.sleep(300);
		Files.delete(TARJETA);
		Thread.sleep(500);
		assertEquals(LUIS, textos(applet, BorderLayout.CENTER));
	}

	@Test
	public void infoUI_1LeeUnaVezYAtiendeLosBotones() throws Exception {
		insertar("tarjeta-ana.properties");
		JApplet applet = abrir("InfoUI_1");
		// InfoUI_1 reads during init, and abrir returns only after that Swing work has run, so no
		// polling is needed.
		assertEquals(ANA, textos(applet, BorderLayout.CENTER));
		JButton aceptar = (JButton) zona(applet, BorderLayout.SOUTH).getComponent(0);
		// The click runs on the Swing thread and is awaited, so the listener's output is already
		// in salida.
		SwingUtilities.invokeAndWait(aceptar::doClick);
		assertTrue(salida().contains("Boton Aceptar"));

		Files.delete(TARJETA);
		List<String> error = textos(abrir("InfoUI_1"), BorderLayout.CENTER);
		assertEquals(List.of("Vaya! Ha habido un problema: javax.smartcardio.CardException: " + SIN_TARJETA), error);
	}

	@Test
	public void infoUI_2LeeUnaVezYMuestraElErrorAbajo() throws Exception {
		insertar("tarjeta-ana.properties");
		assertEquals(ANA, textos(abrir("InfoUI_2"), BorderLayout.CENTER));

		Files.delete(TARJETA);
		JApplet applet = abrir("InfoUI_2");
		// With no card, the CENTER zone has no text at all and the error appears in SOUTH.
		assertEquals(List.of(), textos(applet, BorderLayout.CENTER));
		assertEquals(List.of("javax.smartcardio.CardException: " + SIN_TARJETA), textos(applet, BorderLayout.SOUTH));
	}

	@Test
	public void infoUI_4VigilaElLectorAlSacarYMeterTarjetas() throws Exception {
		insertar("tarjeta-ana.properties");
		JApplet applet = abrir("InfoUI_4");
		esperar(ANA, () -> textos(applet, BorderLayout.CENTER));
		esperar(List.of("Lectura realizada. Campos actualizados"), () -> textos(applet, BorderLayout.SOUTH));

		Files.delete(TARJETA);
		esperar(VACIOS, () -> textos(applet, BorderLayout.CENTER));
		esperar(List.of("Tarjeta extraida del lector. Inserte Tarjeta"), () -> textos(applet, BorderLayout.SOUTH));

		insertar("tarjeta-luis.properties");
		esperar(LUIS, () -> textos(applet, BorderLayout.CENTER));
		esperar(List.of("Lectura realizada. Campos actualizados"), () -> textos(applet, BorderLayout.SOUTH));

		// Parado sin tarjeta, el hilo termina: ya no lee la que se mete
		Files.delete(TARJETA);
		esperar(VACIOS, () -> textos(applet, BorderLayout.CENTER));
		// Stopped with no card in the reader, the applet must not read the card inserted
		// afterwards.
		applet.stop();
		Thread.sleep(300);
		insertar("tarjeta-ana.properties");
		Thread.sleep(500);
		assertEquals(VACIOS, textos(applet, BorderLayout.CENTER));
	}
}
