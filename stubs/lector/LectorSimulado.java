package lector;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Provider;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

/**
 * SUSTITUTO del lector de tarjetas (un dispositivo que aqui no hay): proveedor de seguridad que
 * ofrece el TerminalFactory "PC/SC" en lugar de SunPCSC (ver stubs/lector.security).
 * Un unico lector; la tarjeta es el fichero que nombra la propiedad lector.tarjeta y esta insertada
 * mientras el fichero existe. El fichero (Properties, UTF-8) da el texto de cada fichero de la
 * tarjeta: 0001=... La tarjeta responde a SELECT FILE y READ BINARY.
 */
public class LectorSimulado extends Provider {

	private static final long serialVersionUID = 1L;
	private static final long PASO = 20;	// Cada cuanto se mira si el fichero de la tarjeta existe

	public LectorSimulado() {
		super("LectorSimulado", "1.0", "Lector de tarjetas simulado");
		put("TerminalFactory.PC/SC", Fabrica.class.getName());
	}

	public static class Fabrica extends TerminalFactorySpi {
		private final CardTerminal terminal = new Terminal();

		public Fabrica(Object parametros) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list(State estado) {
					return List.of(terminal);
				}

				@Override
				public boolean waitForChange(long timeout) {
					throw new UnsupportedOperationException();
				}
			};
		}
	}

	static class Terminal extends CardTerminal {

		private static Path tarjeta() {
			return Paths.get(System.getProperty("lector.tarjeta", "tarjeta.properties"));
		}

		@Override
		public String getName() {
			return "Lector simulado 0";
		}

		@Override
		public boolean isCardPresent() {
			return Files.exists(tarjeta());
		}

		@Override
		public Card connect(String protocolo) throws CardException {
			Properties ficheros = new Properties();
			try (Reader lector = Files.newBufferedReader(tarjeta(), StandardCharsets.UTF_8)) {
				ficheros.load(lector);
			} catch (IOException e) {
				throw new CardException("No hay tarjeta en el lector: " + e.getMessage());
			}
			return new Tarjeta(ficheros);
		}

		@Override
		public boolean waitForCardPresent(long timeout) throws CardException {
			return esperar(true, timeout);
		}

		@Override
		public boolean waitForCardAbsent(long timeout) throws CardException {
			return esperar(false, timeout);
		}

		// Espera hasta que la tarjeta este (o no) en el lector; timeout 0 espera sin fin.
		private boolean esperar(boolean presente, long timeout) throws CardException {
			long fin = System.currentTimeMillis() + timeout;
			while (isCardPresent() != presente) {
				if (timeout > 0 && System.currentTimeMillis() >= fin) {
					return false;
				}
				try {
					Thread.sleep(PASO);
				} catch (InterruptedException e) {
					throw new CardException(e);
				}
			}
			return true;
		}
	}

	static class Tarjeta extends Card {
		private final Properties ficheros;
		private String seleccionado;

		Tarjeta(Properties ficheros) {
			this.ficheros = ficheros;
		}

		// SELECT FILE por id, READ BINARY del fichero seleccionado; cualquier otra instruccion, 6D00.
		private byte[] responder(CommandAPDU comando) {
			switch (comando.getINS()) {
			case 0xA4:
				String id = HexFormat.of().withUpperCase().formatHex(comando.getData());
				if (!ficheros.containsKey(id)) {
					return estado(new byte[0], 0x6A82);
				}
				seleccionado = id;
				return estado(new byte[0], 0x9000);
			case 0xB0:
				if (seleccionado == null) {
					return estado(new byte[0], 0x6986);
				}
				byte[] contenido = ficheros.getProperty(seleccionado).getBytes(StandardCharsets.UTF_8);
				int desde = Math.min(comando.getP1() << 8 | comando.getP2(), contenido.length);
				int hasta = Math.min(contenido.length, desde + comando.getNe());
				return estado(Arrays.copyOfRange(contenido, desde, hasta), 0x9000);
			default:
				return estado(new byte[0], 0x6D00);
			}
		}

		private static byte[] estado(byte[] datos, int sw) {
			byte[] respuesta = Arrays.copyOf(datos, datos.length + 2);
			respuesta[datos.length] = (byte) (sw >> 8);
			respuesta[datos.length + 1] = (byte) sw;
			return respuesta;
		}

		@Override
		public CardChannel getBasicChannel() {
			return new CardChannel() {
				@Override
				public ResponseAPDU transmit(CommandAPDU comando) {
					return new ResponseAPDU(responder(comando));
				}

				@Override
				public Card getCard() {
					return Tarjeta.this;
				}

				@Override
				public int getChannelNumber() {
					return 0;
				}

				@Override
				public int transmit(ByteBuffer comando, ByteBuffer respuesta) {
					throw new UnsupportedOperationException();
				}

				@Override
				public void close() {
				}
			};
		}

		@Override
		public void disconnect(boolean reset) {
		}

		@Override
		public ATR getATR() {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getProtocol() {
			throw new UnsupportedOperationException();
		}

		@Override
		public CardChannel openLogicalChannel() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void beginExclusive() {
		}

		@Override
		public void endExclusive() {
		}

		@Override
		public byte[] transmitControlCommand(int codigo, byte[] comando) {
			throw new UnsupportedOperationException();
		}
	}
}
