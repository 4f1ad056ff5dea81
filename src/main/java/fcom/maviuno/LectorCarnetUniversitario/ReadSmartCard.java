package fcom.maviuno.LectorCarnetUniversitario;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.json.simple.JSONObject;

/**
 * Lee los datos del usuario de la tarjeta universitaria que esta en el lector.
 * La tarjeta guarda cada campo en un fichero transparente (0001 a 0005) con texto UTF-8.
 */
public class ReadSmartCard {

	// Claves del JSON con la informacion del usuario
	public static final String UVUS = "UVUS";
	public static final String DNI = "DNI";
	public static final String NOMBRE_APELLIDOS = "NOMBRE_APELLIDOS";
	public static final String TIPO_USUARIO = "TIPO_USUARIO";
	public static final String NUMERO_SERIE = "NUMERO_SERIE";

	// Campos en el orden de sus ficheros en la tarjeta: UVUS es el 0001, NUMERO_SERIE el 0005
	private static final String[] CAMPOS = { UVUS, DNI, NOMBRE_APELLIDOS, TIPO_USUARIO, NUMERO_SERIE };

	private static final int SW_OK = 0x9000;
	private static final String SIN_LECTOR = "No se ha encontrado ningún lector de tarjetas";
	private static final String SIN_TARJETA = "No hay ninguna tarjeta en el lector";
	private static final String ERROR_TARJETA = "No se ha podido leer el campo %s de la tarjeta (respuesta %04X)";

	private CardTerminal terminal;
	private CardChannel canal;

	// Coge el primer lector y se conecta a la tarjeta que tenga, de nuevo en cada llamada.
	public void cardInfo() throws CardException {
		List<CardTerminal> lectores = TerminalFactory.getDefault().terminals().list();
		if (lectores.isEmpty()) {
			throw new CardException(SIN_LECTOR);
		}
		terminal = lectores.get(0);
		if (!terminal.isCardPresent()) {
			throw new CardException(SIN_TARJETA);
		}
		canal = terminal.connect("*").getBasicChannel();
	}

	// Lee los cinco campos de la tarjeta: SELECT FILE y READ BINARY de cada fichero.
	@SuppressWarnings("unchecked")
	public JSONObject createJSONUsuario() throws CardException {
		JSONObject usuario = new JSONObject();
		for (int i = 0; i < CAMPOS.length; i++) {
			enviar(new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, new byte[] { 0x00, (byte) (i + 1) }), CAMPOS[i]);
			byte[] datos = enviar(new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 256), CAMPOS[i]);
			usuario.put(CAMPOS[i], new String(datos, StandardCharsets.UTF_8));
		}
		return usuario;
	}

	public CardTerminal getTerminal() {
		return terminal;
	}

	// Envia un comando a la tarjeta; una respuesta distinta de 9000 es un error.
	private byte[] enviar(CommandAPDU comando, String campo) throws CardException {
		ResponseAPDU respuesta = canal.transmit(comando);
		if (respuesta.getSW() != SW_OK) {
			throw new CardException(String.format(ERROR_TARJETA, campo, respuesta.getSW()));
		}
		return respuesta.getData();
	}
}
