/*
 * Builds an applet window that reads a smart card once, while the GUI is being created, and shows
 * the holder's data in read-only fields. init runs createGUI on the Swing event thread. createGUI
 * fills four BorderLayout regions: a header with icon and name at NORTH, a message panel at SOUTH,
 * the card fields at CENTER and a placeholder photo at EAST. The card is read inside
 * createCenterPane through ReadSmartCard, and the resulting map fills five label and field rows. A
 * CardException writes its text into the SOUTH panel instead, so a card inserted after init is
 * never shown.
 */
package fcom.maviuno.LectorCarnetUniversitario;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import javax.smartcardio.CardException;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

public class InfoUI_2 extends JApplet {

    private JPanel institucionUsuarioPanel;
    private JPanel etiquetasInfoUsuarioPanel;
    private JPanel fotoUsuarioPanel;
    private JPanel camposInfoUsuarioPanel;
    private JPanel informationPanel;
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
     * Holds the map from the single read done in createCenterPane; it stays null if that read
     * throws a CardException.
     */
    public JSONObject jsonObject;
    private ReadSmartCard readSmartCard;
    Image backGround;

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    // Aqui se cargan las imagenes del applet mientras se carga el applet y
    // se carga la interfaz grafica de usuario.
    public void init(){
        // Applet.getImage resolves fama.jpg against the code base URL and returns without waiting
        // for the image data to load.
        backGround= getImage(getCodeBase(),"fama.jpg");
        try {
            // invokeAndWait runs createGUI on the event dispatch thread and blocks init until it
            // finishes, so the layout is complete when init returns; an exception thrown inside
            // createGUI arrives wrapped in InvocationTargetException and is only printed, leaving
            // whatever panels were already added.
            SwingUtilities
                    .invokeAndWait(() -> createGUI());
        } catch (InterruptedException | InvocationTargetException e) {
            e.printStackTrace();
        }

    }

    private void createGUI() {
        // On a JApplet this layout is applied to the content pane, which is where the create
        // methods add their panels by region.
        setLayout(new BorderLayout());
        createUpperPane();
        // The lower panel must be created before the center one, because a card error in
        // createCenterPane writes its message into informationPanel.
        createLowerPane();
        createCenterPane();
        createRightPane();
    }

    private void createUpperPane() {
        institucionUsuarioPanel = new JPanel();
        institucionUsuarioPanel.setLayout(new BoxLayout(institucionUsuarioPanel, BoxLayout.Y_AXIS));
        // Etiqueta con el icono y el nombre de la institucion.
        iconoInsitucion = createImageIcon("marca-dos-tintas_100.gif", "Icono de la Universidad de Sevilla");
        // createImageIcon returns null when the image resource is missing; the label then shows
        // only its text.
        institucionLabel = new JLabel(UNIVERSIDAD, iconoInsitucion, JLabel.LEFT);
        Font fuenteInstitucion = institucionLabel.getFont();
        // Keeps the label's font name and style and only raises its size to SIZE_30, that is 30
        // points.
        institucionLabel.setFont(new Font(fuenteInstitucion.getFontName(), fuenteInstitucion.getStyle(), SIZE_30));
        institucionUsuarioPanel.add(institucionLabel);
        getContentPane().add(institucionUsuarioPanel, BorderLayout.NORTH);
    }

    private void createCenterPane() {
        // Creamos el panel central con la informacion de identificacion
        // del usuario leida de la tarjeta.
        camposInfoUsuarioPanel = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        camposInfoUsuarioPanel.setLayout(gridLayout);
        // Creamos las etiquetas para mostrar la informacion del usuario.
        ReadSmartCard readSmartCard = new ReadSmartCard();
        try {
            // cardInfo is called before createJSONUsuario; if it throws a CardException, no field
            // below is built and control goes straight to the catch.
            readSmartCard.cardInfo();
            jsonObject = readSmartCard.createJSONUsuario();
            // Each of the five keys must be in the map: get returns null for an absent key, and
            // toString on null throws NullPointerException, which the CardException catch does not
            // handle.
            uvusField = new JFormattedTextField(jsonObject.get(ReadSmartCard.UVUS).toString());
            uvusField.setEditable(false);
            uvusLabel = new JLabel("UVUS: ");
            uvusLabel.setLabelFor(uvusField);

            dniField = new JFormattedTextField(jsonObject.get(ReadSmartCard.DNI).toString());
            dniField.setEditable(false);
            dniLabel = new JLabel("DNI: ");
            dniLabel.setLabelFor(dniField);

            nombreApellidosField = new JTextField(jsonObject.get(ReadSmartCard.NOMBRE_APELLIDOS).toString());
            nombreApellidosField.setEditable(false);
            nombreApellidosLabel = new JLabel("Nombre y Apellidos: ");
            nombreApellidosLabel.setLabelFor(nombreApellidosField);

            tipoUsuarioField = new JTextField(jsonObject.get(ReadSmartCard.TIPO_USUARIO).toString());
            tipoUsuarioField.setEditable(false);
            tipoUsuarioLabel = new JLabel("Tipo de Usuario: ");
            tipoUsuarioLabel.setLabelFor(tipoUsuarioField);

            numeroSerieField = new JTextField(jsonObject.get(ReadSmartCard.NUMERO_SERIE).toString());
            numeroSerieField.setEditable(false);
            numeroSerieLabel = new JLabel("Numero de serie: ");
            numeroSerieLabel.setLabelFor(numeroSerieField);

            // Labels and fields are paired by index, so label i names field i; reordering one
            // array without the other mislabels the rows.
            JLabel[] labels = { uvusLabel, dniLabel,
                    nombreApellidosLabel, tipoUsuarioLabel,
                    numeroSerieLabel };

            JTextField[] textFields = {uvusField, dniField,
                    nombreApellidosField, tipoUsuarioField,
                    numeroSerieField };

            addLabelTextRows(labels, textFields, gridLayout, camposInfoUsuarioPanel);
            camposInfoUsuarioPanel.setBorder(
                    BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Información del Usuario"),
                            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        } catch (CardException e) {
            // toString gives the exception class name followed by its message, and line wrapping
            // keeps a long message within the panel's width.
            JTextArea infoEjecucion = new JTextArea(e.toString());
            infoEjecucion.setLineWrap(true);
            // Added without a constraint, so the panel's BorderLayout places the text area in its
            // CENTER region.
            informationPanel.add(infoEjecucion);
            informationPanel.setBorder(
                    BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Revise la siguiente información:"),
                            BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        }

        // The panel is added even after a failed read, in which case it has no rows and no border.
        getContentPane().add(camposInfoUsuarioPanel, BorderLayout.CENTER);
    }

    private void createRightPane() {
        // Creamos el panel que contendra la foto del usuario.
        fotoUsuarioPanel = new JPanel();
        fotoUsuarioPanel.setLayout(new BoxLayout(fotoUsuarioPanel, BoxLayout.Y_AXIS));
        ImageIcon fotoUsuario = createImageIcon("noimage.png", "Foto del Usuario");
        fotoUsuarioPanel.add(new JLabel(fotoUsuario, JLabel.CENTER));
        fotoUsuarioPanel.setBorder(
                BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Foto del usuario"),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        getContentPane().add(fotoUsuarioPanel, BorderLayout.EAST);
    }

    private void createLowerPane() {
        // Panel inferior, donde se muestran los errores de lectura de la tarjeta.
        informationPanel = new JPanel();
        informationPanel.setLayout(new BorderLayout());
        getContentPane().add(informationPanel, BorderLayout.SOUTH);
    }


    /** Returns an ImageIcon, or null if the path was invalid. */
    protected ImageIcon createImageIcon(String path, String description) {
        // A relative path such as noimage.png is looked up on the classpath next to this class's
        // package.
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    private void addLabelTextRows(JLabel[] labels, JTextField[] textFields, GridBagLayout gridbag, Container container) {
        // One constraints object serves every component: each add stores a copy, so later changes
        // to c do not affect components already added, but every value set for a field carries
        // over to the next label unless it is reset.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.EAST;

        int numLabels = labels.length;

        // textFields must be at least as long as labels, or textFields[i] throws
        // ArrayIndexOutOfBoundsException; the five pairs from createCenterPane give five rows.
        for (int i = 0; i < numLabels; i++) {

            // The label takes the next-to-last cell of its row; NONE and 0.0 undo the field's
            // stretch from the previous pass, and the 5-pixel top inset spaces the rows apart.
            c.gridwidth = GridBagConstraints.RELATIVE; // next-to-last
            c.fill = GridBagConstraints.NONE; // reset to default
            c.weightx = 0.0; // reset to default
            c.insets = new Insets(5, 0, 0, 0);
            container.add(labels[i], c);

            // The field closes the row; weight 1.0 gives the field column all spare width, and
            // HORIZONTAL fill stretches the field across it.
            c.gridwidth = GridBagConstraints.REMAINDER; // end row
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            container.add(textFields[i], c);
        }
    }
}
