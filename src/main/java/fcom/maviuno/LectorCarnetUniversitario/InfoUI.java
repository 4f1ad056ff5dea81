package fcom.maviuno.LectorCarnetUniversitario;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;

import javax.smartcardio.CardException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.json.simple.JSONObject;

/**
 * Clase que muestra la informaci&oacute;n del usuario en un applet
 */

public class InfoUI extends JApplet {

	private static final long serialVersionUID = 7730801943523883070L;
	
	private JPanel institucionUsuarioPanel;
	private JPanel fotoUsuarioPanel;
	private JPanel camposInfoUsuarioPanel;
	private JPanel informationPanel;
	
	private JLabel uvusLabel;
	private JLabel dniLabel;
	private JLabel nombreApellidosLabel;
	private JLabel tipoUsuarioLabel;
		
	private JLabel institucionLabel;
	private JLabel numeroSerieLabel;
	
	private JTextField uvusField;
	private JTextField dniField;
	private JTextField nombreApellidosField;
	private JTextField tipoUsuarioField;
	private JTextField numeroSerieField;
	
	private JTextArea infoEjecucion;
	
	private ImageIcon iconoInsitucion;
	
	private static final String UVUS = "UVUS";
	private static final String DNI = "DNI";
	private static final String NOMBRE_APELLIDOS = "Nombre y Apellidos";
	private static final String TIPO_USUARIO = "Tipo de Usuario";
	private static final String INFORMACION_USUARIO = "Información del Usuario"; 
	private static final String UNIVERSIDAD = "Universidad de Sevilla";
	private static final String NUMERO_SERIE = "Numero de serie";
	
	private final String LECTURA_OK = "Lectura OK";
	private final String MARCA_TEXT ="marca-dos-tintas_100.gif";
	private final String ICON_TEXT ="Icono de la Universidad de Sevilla";
	
	private final String INFORMACION_APPLET = "Información del Applet";
	private final String FOTO_USUARIO = "Foto del Usuario";
	
	private final String DOS_PUNTOS_ESPACIO = ": ";
	
	private final String NO_PATH = "Couldn't find file: ";
	private final String GET_WINDOW = "Error locating window: ";
	private final String GET_REFERENCE = "Unable to get a reference to browser window.";
	
	private static final int SIZE_30 = 30;
	/**
	 * Timeout in milliseconds for each waitForCardAbsent call. readAndWaitLoops repeats the call
	 * until the card is gone, so this is the polling step and not a total limit. A value of 0
	 * would make a single call block until the card is removed.
	 */
	private final long WAIT_TIME = 60L;		// El periodo de tiempo que tiene que estar ausente la targeta para que se considere retirada
	
	private volatile boolean running = true;			// Condicion de fin para el hilo que lee la informacion de la targeta.
	private JSONObject jsonObject;	
	private ReadSmartCard readSmartCard;
	private JSObject browserWindow;
	
	
	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	
	@Override
	public void init() {
		// Crea la interfaz grafica
		SwingUtilities.invokeLater(() -> {					// Crea la GUI, la lectura de la targeta se realiza en un Thread
			// The GUI must exist before the JSException handler below writes to infoEjecucion and
			// before the reader thread touches any field. Both happen after createGUI on this same
			// event-dispatch task.
			createGUI();
			readSmartCard = new ReadSmartCard();
			
			// Coge la pagina web para poder enviarle la informacion.
			try {
	            // If this throws, browserWindow stays null and every later sendMessageToWebpage
	            // call shows an error dialog instead of calling the page.
	            browserWindow = JSObject.getWindow(this);									// Guarda la ventana del navegador para poder llamar a funciones javascript	
	        } catch(JSException jse) {
	            infoEjecucion.setText(GET_WINDOW + jse.getLocalizedMessage());
	        }
			
			// Crea el hilo y lo lanza para que lea la targeta.
			new Thread(() -> {
				while (running) {								// Bucle para volver a leer las targetas que entren
					try {
						// After a CardException the message is shown in red and the loop starts
						// again at once with a new cardInfo call. Nothing pauses between attempts.
						readSmartCard.cardInfo();				//Crea el terminal para poder comunicarnos con la smartcard.
						readAndWaitLoops();						// Hace las esperas para poder leer y esperar a que se retire la targeta.
					} catch (CardException ex) {
						infoEjecucion.setForeground(Color.RED);
						infoEjecucion.setText(ex.getLocalizedMessage()); 
					}
				}
			}).start();				
		});
	}
	
	@Override
	public void stop() {										// Pone el flag a false para que el hilo termine al parar el applet.
		// The reader thread checks the flag at the top of each pass and while it waits for the
		// card to be removed, so it ends within one WAIT_TIME and does not wait for the removal.
		running = false;
	}

	//Lee la smartcard, muestra su informacion y espera a que la tarjeta sea retirada
	private void readAndWaitLoops() throws CardException {
		
		// All five keys must be present in the returned object. A missing key makes get return
		// null, and toString then throws NullPointerException. The reader loop does not catch
		// that, so the thread would end.
		jsonObject = readSmartCard.createJSONUsuario();//Creamos el JSON con la informacion del usuario extraida de la smartcard.

		//Obtenemos la informacion del usuario y se la mostramos por la GUI
		uvusField.setText(jsonObject.get(ReadSmartCard.UVUS).toString());
		dniField.setText(jsonObject.get(ReadSmartCard.DNI).toString());
		nombreApellidosField.setText(jsonObject.get(ReadSmartCard.NOMBRE_APELLIDOS).toString());
		tipoUsuarioField.setText(jsonObject.get(ReadSmartCard.TIPO_USUARIO).toString());
		numeroSerieField.setText(jsonObject.get(ReadSmartCard.NUMERO_SERIE).toString());
		
		// Indica por la GUI que la lectura ha sido correcta
		infoEjecucion.setForeground(Color.BLACK);
		infoEjecucion.setText(LECTURA_OK);
		
		// This must come after the fields are filled, because the message is taken from uvusField.
		sendMessageToWebpage();	
		
		// Espera a que la targeta sea retirada.
		while (running && !readSmartCard.getTerminal().waitForCardAbsent(WAIT_TIME)) {}
		if (!running) {
			return;
		}

		// The fields are cleared before the second send so the page receives an empty UVUS once
		// the card is gone. After setText(null), getText returns an empty string.
		uvusField.setText(null);
		dniField.setText(null);
		nombreApellidosField.setText(null);
		tipoUsuarioField.setText(null);
		numeroSerieField.setText(null);
		
		sendMessageToWebpage();
	}

	// Envia el UVUS del usuario a la pagina web mediante javascript
	private void sendMessageToWebpage() {
		if (browserWindow != null) {										// Comprueba que no sea null
			try {
				browserWindow.call("writeToContainer", new Object[] { uvusField.getText() });		// Llama a una funcion de la pagina web
			}catch(JSException jse) {										// Si salta una excepcion muestra una pantalla de error.
				displayErrorMessage(jse.getMessage());	
			}		
		}else {
			displayErrorMessage(GET_REFERENCE);
		}
	}
	
	/**
	 * showMessageDialog is modal. When called from the reader thread it blocks that thread until
	 * the dialog is closed, so no other card is read meanwhile.
	 */
	private void displayErrorMessage(String msg) {
		JOptionPane.showMessageDialog(this,
				msg,
				"Message Sending Applet",
				JOptionPane.ERROR_MESSAGE);
	}
	
	private void createGUI() {
		setLayout(new BorderLayout());
		
		createUpperPane(); 
		createLowerPane();
		createCenterPane();
		createRightPane();
	}
			
	private void createUpperPane() {
		// Creación panel superior con el logo de la universidad
		institucionUsuarioPanel = new JPanel();
		institucionUsuarioPanel.setLayout(new BoxLayout(institucionUsuarioPanel, BoxLayout.Y_AXIS));
		
		// If the image resource is missing the icon is null, and the label shows only the text.
		iconoInsitucion = createImageIcon(MARCA_TEXT, ICON_TEXT);
		
		// Añade el nombre de la universidad al panel de la gui
		institucionLabel = new JLabel(UNIVERSIDAD, iconoInsitucion, JLabel.LEFT);
		Font fuenteInstitucion = institucionLabel.getFont();
		institucionLabel.setFont(new Font(fuenteInstitucion.getFontName(), fuenteInstitucion.getStyle(), SIZE_30));
		
		// Añade la etiqueta de la universidad al panel superior
		institucionUsuarioPanel.add(institucionLabel);
		getContentPane().add(institucionUsuarioPanel,BorderLayout.NORTH);
	}	

	private void createCenterPane() {
		camposInfoUsuarioPanel = new JPanel();
		GridBagLayout gridLayout = new GridBagLayout();
		camposInfoUsuarioPanel.setLayout(gridLayout);
		
		// Crea los JTextFields y sus respectivos JLabels donde se va a mostrar la información
		// de la targeta.
		uvusField = new JFormattedTextField();
		uvusField.setEditable(false);
		uvusLabel = new JLabel(UVUS + DOS_PUNTOS_ESPACIO);
		uvusLabel.setLabelFor(uvusField);
		
		dniField = new JFormattedTextField();
		dniField.setEditable(false);
		dniLabel = new JLabel(DNI + DOS_PUNTOS_ESPACIO);
		dniLabel.setLabelFor(dniField);
		
		nombreApellidosField = new JTextField();
		nombreApellidosField.setEditable(false);
		nombreApellidosLabel = new JLabel(NOMBRE_APELLIDOS + DOS_PUNTOS_ESPACIO);
		nombreApellidosLabel.setLabelFor(nombreApellidosField);
		
		tipoUsuarioField = new JTextField();
		tipoUsuarioField.setEditable(false);
		tipoUsuarioLabel = new JLabel(TIPO_USUARIO + DOS_PUNTOS_ESPACIO);
		tipoUsuarioLabel.setLabelFor(tipoUsuarioField);
			
		numeroSerieField = new JTextField();
		numeroSerieField.setEditable(false);
		numeroSerieLabel = new JLabel(NUMERO_SERIE + DOS_PUNTOS_ESPACIO);
		numeroSerieLabel.setLabelFor(numeroSerieField);
		
		// Crea los arrays de JLabels and textFields.
		JLabel[] labels = {uvusLabel, dniLabel, nombreApellidosLabel,
				tipoUsuarioLabel, numeroSerieLabel };
		JTextField[] textFields = { uvusField, dniField, nombreApellidosField,
				tipoUsuarioField, numeroSerieField};
		addLabelTextRows(labels, textFields, gridLayout, camposInfoUsuarioPanel);
		
		// Añade bordes al panel con la informacion del usuario.
		camposInfoUsuarioPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(INFORMACION_USUARIO),
				BorderFactory.createEmptyBorder(5,5,5,5)));
		
		// Añade el panel con los JTextFields y JLabels a la ventana principal.
		getContentPane().add(camposInfoUsuarioPanel,BorderLayout.CENTER);
	}
	
	private void createRightPane() {
		fotoUsuarioPanel = new JPanel();
		fotoUsuarioPanel.setLayout(new BoxLayout(fotoUsuarioPanel, BoxLayout.Y_AXIS));
		
		ImageIcon fotoUsuario = createImageIcon("noimage.png", FOTO_USUARIO);
		
		JLabel fotoLabelUsuario = new JLabel(fotoUsuario,JLabel.CENTER);	
		fotoUsuarioPanel.add(fotoLabelUsuario);
		fotoUsuarioPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createTitledBorder(FOTO_USUARIO),
			    BorderFactory.createEmptyBorder(5,5,5,5)));
		getContentPane().add(fotoUsuarioPanel,BorderLayout.EAST);
	}
	
	private void createLowerPane() {
	    // Crea un panel con bordes con un TextArea que mostrará el estado de la lectura de tarjetas.
		informationPanel = new JPanel();
		informationPanel.setLayout(new BorderLayout());
		infoEjecucion = new JTextArea();									// JTextArea donde mostrará que la lectura se ha hecho.
		infoEjecucion.setLineWrap(true);										// Las lineas largas se ajustan al ancho.
		Font font = new Font("Verdana", Font.BOLD, 12);
	    infoEjecucion.setFont(font);
		informationPanel.add(infoEjecucion);								// Añade el text area a este panel	
		informationPanel.setBorder(BorderFactory.createCompoundBorder(
				                   BorderFactory.createTitledBorder(INFORMACION_APPLET),
								   BorderFactory.createEmptyBorder(5,5,5,5)));	// Pone bordes al panel y le pone el caption
		getContentPane().add(informationPanel,BorderLayout.SOUTH);			
	}
	
	// Método común para crear el ImageIcon.
	protected ImageIcon createImageIcon(String path, String description) {
	    // A relative path resolves against this class's package. Callers pass a null result
	    // straight to JLabel, which then shows no image.
	    URL imgURL = getClass().getResource(path);
	    if (imgURL != null) {
	        return new ImageIcon(imgURL, description);
	    } else {
	        System.err.println(NO_PATH + path);
	        return null;
	    }
	}
	
	/**
	 * Labels and fields are paired by index and must have the same length. The loop runs over
	 * labels.length, so a shorter textFields array throws ArrayIndexOutOfBoundsException and any
	 * extra fields are never added.
	 */
	private void addLabelTextRows(JLabel[] labels, JTextField[] textFields,
           GridBagLayout gridbag,
           Container container) {
		// One constraints object is reused for every component. GridBagLayout keeps its own copy
		// on add, so changes made for the next component do not alter the ones already added.
		GridBagConstraints c = new GridBagConstraints();
		// EAST only shows on the labels, because fill is NONE for them, and it right-aligns each
		// label against its field. The fields fill horizontally, so the anchor has no visible
		// effect on them.
		c.anchor = GridBagConstraints.EAST;
		int numLabels = labels.length;
		
		for (int i = 0; i < numLabels; i++) {
		// RELATIVE puts the label in the next-to-last cell, and REMAINDER below closes the row.
		// Each label/field pair therefore fills exactly one row.
		c.gridwidth = GridBagConstraints.RELATIVE; // mitad
		c.fill = GridBagConstraints.NONE; // No se estire
		c.weightx = 0.0; // No se mueva
		c.insets = new Insets(5, 0, 0, 0); // Margen con esto
		container.add(labels[i], c);
		
		c.gridwidth = GridBagConstraints.REMAINDER; // el resto
		c.fill = GridBagConstraints.HORIZONTAL; // Se amplie en horizontal
		// Only the fields carry weight, so all extra width goes to the field column and the labels
		// keep their preferred width.
		c.weightx = 1.0; // Se amplie por toda la ventana
		container.add(textFields[i], c);
		}
   }
}
