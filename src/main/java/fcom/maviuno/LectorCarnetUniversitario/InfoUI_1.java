/*
 * An applet that builds a fixed Swing window once, when it is initialised. The window has a banner
 * with the logo and title at the top, a column of labels on the left, two buttons at the bottom, a
 * photo on the right, and a centre column of read-only fields. The centre fields are filled from a
 * single smart card read through ReadSmartCard, and the resulting JSON is kept in jsonObject.
 * Nothing here reads the card again after init, so the window shows whichever card was present at
 * startup.
 */
package fcom.maviuno.LectorCarnetUniversitario;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.smartcardio.CardException;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

/**
 * Clase que muestra la informaci&oacute;n del usuario en un applet
 */

public class InfoUI_1 extends JApplet {

	private JPanel institucionUsuarioPanel;
	private JPanel etiquetasInfoUsuarioPanel;
	private JPanel fotoUsuarioPanel;
	private JPanel camposInfoUsuarioPanel;
	private JPanel buttonsPanel;
	
	private JLabel uvusLabel;
	private JLabel dniLabel;
	private JLabel nombreApellidosLabel;
	private JLabel tipoUsuarioLabel;
	private JLabel unidadLabel;
	private JLabel institucionLabel;
	private JLabel infoDeUsuarioLabel;
	private JLabel numeroSerieLabel;
	
	private JTextField uvusField;
	private JTextField dniField;
	private JTextField nombreApellidosField;
	private JTextField tipoUsuarioField;
	private JTextField unidadField;
	private JTextField numeroSerieField;
	
	private JButton aceptarButton;
	private JButton cancelarButton;
	
	private ImageIcon iconoInsitucion;
	private ImageIcon textoInstitucion;
	
	private static final String UVUS = "UVUS";
	private static final String DNI = "DNI";
	private static final String NOMBRE_APELLIDOS = "Nombre y Apellidos";
	private static final String TIPO_USUARIO = "Tipo de Usuario";
	private static final String UNIDAD = "Facultad/Departamento";
	private static final String INFORMACION_USUARIO = "Información de Usuario";
	private static final String UNIVERSIDAD = "Universidad de Sevilla";
	private static final String BOTON_ACEPTAR = "Aceptar";
	private static final String BOTON_CANCELAR = "Cancelar";
	private static final String NUMERO_SERIE = "Numero de serie";
	private static final long serialVersionUID = 7730801943523883070L;
	
	private static final int SIZE_30 = 30;
	private static final int SIZE_20 = 20;
	private static final int SIZE_10 = 10;
	
	/**
	 * Filled by createCenterPane from the card read; stays null if that read throws CardException.
	 */
	public JSONObject jsonObject;
	Image backGround;
	

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
	
	@Override
	public void init() {
		
		// Carga la imagen de fondo
		backGround = getImage(getCodeBase(), "fama.jpg");
		try {
			// invokeAndWait blocks init until the whole GUI, including the card read, has been
			// built on the event dispatch thread. If it is interrupted, or if createGUI throws and
			// the error arrives wrapped in InvocationTargetException, the stack trace is printed
			// and init returns with whatever panels were already added.
			SwingUtilities.invokeAndWait(this::createGUI);
		} catch (InterruptedException | InvocationTargetException e) {
			e.printStackTrace();
		}
	}
	
	private void createGUI() {
		setLayout(new BorderLayout());
		
		createUpperPane(); 
		createLeftPane();
		createLowerPane();
		createRightPane();
		// The centre pane is built last, so the card read happens only after the other four
		// regions of the BorderLayout are in place.
		createCenterPane();
	}
			
	private void createUpperPane() {
		// Creación panel superior
		institucionUsuarioPanel = new JPanel();
		institucionUsuarioPanel.setLayout(new BoxLayout(institucionUsuarioPanel, BoxLayout.Y_AXIS));
		
		// createImageIcon returns null when the resource is missing, and the label then shows only
		// its text.
		iconoInsitucion = createImageIcon("marca-dos-tintas_100.gif", "Icono de la Universidad de Sevilla");
		
		// Añade el nombre de la universidad al panel de la gui
		institucionLabel = new JLabel(UNIVERSIDAD, iconoInsitucion, JLabel.LEFT);

		Font fuenteInstitucion = institucionLabel.getFont();
		// Con el nuevo tamaño de fuente
		institucionLabel.setFont(new Font(fuenteInstitucion.getFontName(), fuenteInstitucion.getStyle(), SIZE_30));
		
		infoDeUsuarioLabel = new JLabel(INFORMACION_USUARIO);
		// The font name and style come from institucionLabel, which already has size 30, and only
		// the size is replaced with 20.
		Font fuenteInfoDeUsuario = institucionLabel.getFont();
		infoDeUsuarioLabel.setFont(new Font(fuenteInfoDeUsuario.getFontName(), fuenteInfoDeUsuario.getStyle(), SIZE_20));
		infoDeUsuarioLabel.setHorizontalTextPosition(JLabel.CENTER);
		
		// Muestra la universidad y el titulo de información de usuario en la gui 
		institucionUsuarioPanel.add(institucionLabel);
		institucionUsuarioPanel.add(infoDeUsuarioLabel);
		getContentPane().add(institucionUsuarioPanel,BorderLayout.NORTH);
	}	
	
	private void createLeftPane() {
		// Crea la parte izquierda de la GUI con las etiquetas UVUS, DNI, Nombre y Apellidos, tipo de usuario y numero de serie
		
		etiquetasInfoUsuarioPanel = new JPanel();
		etiquetasInfoUsuarioPanel.setLayout(new BoxLayout(etiquetasInfoUsuarioPanel, BoxLayout.Y_AXIS));
		// These label texts are written out here rather than taken from the class constants, so
		// changing a constant does not change these labels.
		uvusLabel = new JLabel("UVUS:");
		dniLabel = new JLabel("DNI");
		nombreApellidosLabel = new JLabel("Nombre y Apellidos");
		tipoUsuarioLabel = new JLabel("Tipo de Usuario");
		numeroSerieLabel = new JLabel("Numero de serie");
		
		etiquetasInfoUsuarioPanel.add(uvusLabel);
		etiquetasInfoUsuarioPanel.add(dniLabel);
		etiquetasInfoUsuarioPanel.add(nombreApellidosLabel);				
		etiquetasInfoUsuarioPanel.add(tipoUsuarioLabel);
		etiquetasInfoUsuarioPanel.add(numeroSerieLabel);
		
		getContentPane().add(etiquetasInfoUsuarioPanel, BorderLayout.WEST);
	}
	
	private void createCenterPane() {
		camposInfoUsuarioPanel = new JPanel();
		camposInfoUsuarioPanel.setLayout(new BoxLayout(camposInfoUsuarioPanel, BoxLayout.Y_AXIS));
			
		// A new ReadSmartCard is created for this one read and is not kept after the method
		// returns.
		ReadSmartCard readSmartCard = new ReadSmartCard();			
		
		// cardInfo must run before createJSONUsuario. A CardException from either call skips all
		// five fields and goes straight to the catch.
		try {

			// Crea el terminal para poder conectarse a la targeta
			readSmartCard.cardInfo();
			// Crea el objeto JSON con la información del usuario
			jsonObject = readSmartCard.createJSONUsuario();

			// Obtenemos la información del usuario y se la mostramos por la GUI

			uvusField = new JTextField(jsonObject.get(ReadSmartCard.UVUS).toString());
			uvusField.setEditable(false);

			dniField = new JTextField(jsonObject.get(ReadSmartCard.DNI).toString());
			dniField.setEditable(false);

			nombreApellidosField = new JTextField(jsonObject.get(ReadSmartCard.NOMBRE_APELLIDOS).toString());
			nombreApellidosField.setEditable(false);

			tipoUsuarioField = new JTextField(jsonObject.get(ReadSmartCard.TIPO_USUARIO).toString());
			tipoUsuarioField.setEditable(false);
			
			numeroSerieField = new JTextField(jsonObject.get(ReadSmartCard.NUMERO_SERIE).toString());
			numeroSerieField.setEditable(false);

			// The panel stacks the fields vertically, in the same order as the labels in
			// createLeftPane, so each row lines up with its label only by position.
			camposInfoUsuarioPanel.add(uvusField);
			camposInfoUsuarioPanel.add(dniField);
			camposInfoUsuarioPanel.add(nombreApellidosField);
			camposInfoUsuarioPanel.add(tipoUsuarioField);
			camposInfoUsuarioPanel.add(numeroSerieField);
			
		} catch (CardException e) {
			// On failure the centre shows one text field holding the exception text in place of
			// the five data fields.
			camposInfoUsuarioPanel.add(new JTextField("Vaya! Ha habido un problema: "+e.toString()));
		}		
		
		getContentPane().add(camposInfoUsuarioPanel, BorderLayout.CENTER);
	}
	
	private void createRightPane() {
		fotoUsuarioPanel = new JPanel();
		fotoUsuarioPanel.setLayout(new BoxLayout(fotoUsuarioPanel, BoxLayout.Y_AXIS));
		
		ImageIcon fotoUsuario = createImageIcon("noimage.png", "Foto del Usuario");
		
		JLabel fotoLabelUsuario = new JLabel(fotoUsuario,JLabel.CENTER);	
		fotoUsuarioPanel.add(fotoLabelUsuario);
		
		getContentPane().add(fotoUsuarioPanel, BorderLayout.EAST);
	}
	
	private void createLowerPane() {
		// Crea los botones y les añade los eventos
	 	buttonsPanel = new JPanel();
	 	buttonsPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, SIZE_20, SIZE_10));   // 20 de espacio horizontal
																				  // entre botones y 10 de espacio vertical de los botones respecto a los bordes.
		
		aceptarButton = new JButton(BOTON_ACEPTAR);							  // Creación del botón aceptar
		// The only action of either button is to print a line to standard output.
		aceptarButton.addActionListener(e -> {
			if (e.getSource() ==aceptarButton) {
				System.out.println("Boton Aceptar");
			}
		});
	
		cancelarButton = new JButton(BOTON_CANCELAR);
		cancelarButton.addActionListener(e -> {
			if (e.getSource() == cancelarButton) {
				System.out.println("Boton Cancelar");
			}
		});

		 buttonsPanel.add(aceptarButton);
		 buttonsPanel.add(cancelarButton);
		 getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
	}
	
	// Método común para crear el ImageIcon.
	protected ImageIcon createImageIcon(String path, String description) {
	    // getResource resolves a relative path against the package of this class, so the image
	    // files must sit beside the class on the classpath.
	    URL imgURL = getClass().getResource(path);
	    if (imgURL != null) {
	        return new ImageIcon(imgURL, description);
	    } else {
	        System.err.println("Couldn't find file: " + path);
	        // Callers pass this null straight to JLabel, which then shows no image.
	        return null;
	    }
	}
}
