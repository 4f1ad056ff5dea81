package fcom.maviuno.LectorCarnetUniversitario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.smartcardio.CardException;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * Lectura de la tarjeta a traves del lector simulado (la tarjeta es el fichero lector.tarjeta).
 */
public class ReadSmartCardTest {

	static final Path TARJETA = Paths.get(System.getProperty("lector.tarjeta"));

	// Inserta en el lector la tarjeta de ejemplo de stubs/
	static void insertar(String tarjeta) throws Exception {
		Files.copy(Paths.get("stubs", tarjeta), TARJETA, StandardCopyOption.REPLACE_EXISTING);
	}

	@Before
	public void retirar() throws Exception {
		Files.deleteIfExists(TARJETA);
	}

	@Test
	public void leeLosCincoCamposDeLaTarjeta() throws Exception {
		insertar("tarjeta-ana.properties");
		ReadSmartCard readSmartCard = new ReadSmartCard();
		readSmartCard.cardInfo();
		JSONObject usuario = readSmartCard.createJSONUsuario();

		assertEquals("anagarrui", usuario.get(ReadSmartCard.UVUS));
		assertEquals("12345678Z", usuario.get(ReadSmartCard.DNI));
		assertEquals("Ana García Ruiz", usuario.get(ReadSmartCard.NOMBRE_APELLIDOS));
		assertEquals("PAS", usuario.get(ReadSmartCard.TIPO_USUARIO));
		assertEquals("0412345678", usuario.get(ReadSmartCard.NUMERO_SERIE));
	}

	@Test
	public void sinTarjetaOConUnFicheroQueFaltaEsCardException() throws Exception {
		ReadSmartCard readSmartCard = new ReadSmartCard();
		assertEquals("No hay ninguna tarjeta en el lector",
				assertThrows(CardException.class, readSmartCard::cardInfo).getMessage());

		// Tarjeta sin el fichero 0004 (tipo de usuario): la tarjeta responde 6A82 al SELECT FILE
		Files.writeString(TARJETA, "0001=anagarrui\n0002=12345678Z\n0003=Ana\n0005=0412345678\n");
		readSmartCard.cardInfo();
		assertEquals("No se ha podido leer el campo TIPO_USUARIO de la tarjeta (respuesta 6A82)",
				assertThrows(CardException.class, readSmartCard::createJSONUsuario).getMessage());
	}
}
