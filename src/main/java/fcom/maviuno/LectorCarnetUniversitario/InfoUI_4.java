/*
 * Keeps watching a card reader from an applet and refreshes the holder's data each time a card is
 * inserted or removed. init builds the GUI on the Swing event thread, with five empty read-only
 * fields and a status text area, then starts one background thread. That thread calls cardInfo
 * once and, if that succeeds, runs readAndWaitLoops. The loop waits for a card, reads it into
 * jsonObject and the fields, waits for removal, and then clears the fields. stop ends the loop
 * through the shared running flag, and status text is blue after a read and red for prompts and
 * card errors.
 */
package fcom.maviuno.LectorCarnetUniversitario;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;

public class InfoUI_4 extends JApplet {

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
    /**
     * Status area written by the background thread; createLowerPane creates it inside createGUI,
     * before that thread starts.
     */
    private JTextArea infoEjecucion;
    private ImageIcon iconoInsitucion;
    private static final String UVUS = "UVUS";
    private static final String DNI = "DNI";
    private static final String NOMBRE_APELLIDOS = "Nombre y Apellidos";
    private static final String TIPO_USUARIO = "Tipo de Usuario";
    private static final String INFORMACION_USUARIO = "Información del Usuario";
    private static final String UNIVERSIDAD = "Universidad de Sevilla";
    private static final String NUMERO_SERIE = "Numero de serie";
    private final String READ_OK = "Lectura realizada. Campos actualizados";
    private final String INSERT_CARD = "Tarjeta extraida del lector. Inserte Tarjeta";
    private final String MARCA_TEXT = "marca-dos-tintas_100.gif";
    private final String ICON_TEXT = "Icono de la Universidad de Sevilla";
    private final String INFORMACION_APPLET = "Información del Applet";
    private final String FOTO_USUARIO = "Foto del Usuario";
    private final String DOS_PUNTOS_ESPACIO = ": ";
    private final String NO_PATH = "Couldn't find file: ";
    private static final int SIZE_30 = 30;
    /**
     * Timeout in milliseconds for waitForCardPresent and waitForCardAbsent, so each wait returns
     * within 60 ms and running is rechecked; a value of 0 would make the waits block without
     * limit.
     */
    private final long WAIT_TIME = 60;
    /**
     * Written by stop on the applet's thread and read by the worker thread; volatile makes the
     * write visible to the worker without locking.
     */
    private volatile boolean running = true;
    /**
     * Holds the map from the latest successful read; it is not cleared when the card is removed,
     * so getJsonObject keeps returning the last holder's data.
     */
    private JSONObject jsonObject;
    private ReadSmartCard readSmartCard;
    private Image backGround;

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    // Aqui se cargan las imagenes del applet mientras se carga el applet y
    // se carga la interfaz grafica de usuario.
    public void init(){
        // getImage resolves fama.jpg against the code base URL and returns before the image data
        // loads.
        backGround= getImage(getCodeBase(),"fama.jpg");
        try {
            SwingUtilities.invokeAndWait(() -> {
                createGUI();
                readSmartCard = new ReadSmartCard();
                // The thread starts only after createGUI has returned in this same event-thread
                // task, so the fields and infoEjecucion it writes to already exist.
                new Thread(new Runnable() {

                    public void run() {
                        try {
                            // This first cardInfo call is outside the loop: if it throws, the
                            // error is shown in red and the thread returns without entering
                            // readAndWaitLoops, so no later card is watched.
                            readSmartCard.cardInfo();
                            readAndWaitLoops();
                        } catch (CardException ex) {
                            infoEjecucion.setForeground(Color.RED);
                            infoEjecucion.setText(ex.getLocalizedMessage());
                        }
                    }
                }).start();
            });
        } catch (InterruptedException | InvocationTargetException e ) {
            // Only the message is printed; if createGUI threw, the reader thread was never
            // started.
            System.out.println(e.getMessage());
        }

    }

    @Override
    public void stop() {
        // The flag is also checked in the card waits, so the loop ends within one WAIT_TIME and
        // does not wait for the card to be inserted or removed.
        running = false;
    }

    private void readAndWaitLoops() {
        // Each pass handles one cycle of insertion, read and removal.
        while(running){
            try {
                System.out.println("Ejecución bucle infinito");
                // Esperar a que el usuario introduzca la tarjeta.
                while (running && !readSmartCard.getTerminal().waitForCardPresent(WAIT_TIME)) {}
                // Without this check, a stop during the wait would still go on to read the card.
                if (!running) {
                    break;
                }
                // cardInfo is called again for each inserted card before createJSONUsuario builds
                // the new map, the same order as the first read in init.
                readSmartCard.cardInfo();
                // Una vez se ha introducido una tarjeta, establecer los campos
                // de texto con la información del usuario.
                jsonObject = readSmartCard.createJSONUsuario();
                // Each key must be present: a null from get makes toString throw
                // NullPointerException, which this catch does not handle and which would end the
                // thread.
                uvusField.setText(jsonObject.get(ReadSmartCard.UVUS).toString());
                dniField.setText(jsonObject.get(ReadSmartCard.DNI).toString());
                nombreApellidosField.setText(jsonObject.get(ReadSmartCard.NOMBRE_APELLIDOS).toString());
                tipoUsuarioField.setText(jsonObject.get(ReadSmartCard.TIPO_USUARIO).toString());
                numeroSerieField.setText(jsonObject.get(ReadSmartCard.NUMERO_SERIE).toString());
                infoEjecucion.setForeground(Color.BLUE);
                infoEjecucion.setText(READ_OK);
                // Esperar a que el usuario extraiga la tarjeta.
                while (running && !readSmartCard.getTerminal().waitForCardAbsent(WAIT_TIME)) {}
                if (!running) {
                    break;
                }
                // Cuando el usuario extrae la tarjeta, quitar la información
                // de usuario, y mostrar el texto para introducir tarjeta.
                uvusField.setText(null);
                dniField.setText(null);
                nombreApellidosField.setText(null);
                tipoUsuarioField.setText(null);
                numeroSerieField.setText(null);
                infoEjecucion.setForeground(Color.RED);
                infoEjecucion.setText(INSERT_CARD);
            } catch (CardException e) {
                // A failed read is shown in red and the loop goes back to waiting. If the card is
                // still inserted, waitForCardPresent returns at once and the card is read again.
                System.out.println(e.getMessage());
                infoEjecucion.setForeground(Color.RED);
                infoEjecucion.setText(e.getLocalizedMessage());
            }
        }

    }

    /**
     * Only builds components; no card is read here, so every field starts empty until the loop
     * fills it.
     */
    private void createGUI() {
        setLayout(new BorderLayout());
        createUpperPane();
        createLowerPane();
        createCenterPane();
        createRightPane();
    }

    private void createUpperPane() {
        institucionUsuarioPanel = new JPanel();
        institucionUsuarioPanel.setLayout(new BoxLayout(institucionUsuarioPanel, BoxLayout.Y_AXIS));
        // Etiqueta con el icono y el nombre de la institucion.
        iconoInsitucion = createImageIcon(MARCA_TEXT, ICON_TEXT);
        institucionLabel = new JLabel(UNIVERSIDAD, iconoInsitucion, JLabel.LEFT);
        Font fuenteInstitucion = institucionLabel.getFont();
        institucionLabel.setFont(new Font(fuenteInstitucion.getFontName(), fuenteInstitucion.getStyle(), SIZE_30));
        institucionUsuarioPanel.add(institucionLabel);
        getContentPane().add(institucionUsuarioPanel, BorderLayout.NORTH);
    }

    private void createCenterPane() {
        // Creamos el panel central con los campos de identificacion
        // del usuario, vacios hasta que se lea una tarjeta.
        camposInfoUsuarioPanel = new JPanel();
        GridBagLayout gridLayout = new GridBagLayout();
        camposInfoUsuarioPanel.setLayout(gridLayout);
        // Created with no value, so the field starts empty until the loop calls setText.
        uvusField = new JFormattedTextField();
        uvusField.setEditable(false);
        uvusLabel = new JLabel("UVUS: ");
        uvusLabel.setLabelFor(uvusField);
        dniField = new JFormattedTextField();
        dniField.setEditable(false);
        dniLabel = new JLabel("DNI: ");
        dniLabel.setLabelFor(dniField);
        nombreApellidosField = new JTextField();
        nombreApellidosField.setEditable(false);
        nombreApellidosLabel = new JLabel("Nombre y Apellidos: ");
        nombreApellidosLabel.setLabelFor(nombreApellidosField);
        tipoUsuarioField = new JTextField();
        tipoUsuarioField.setEditable(false);
        tipoUsuarioLabel = new JLabel("Tipo de Usuario: ");
        tipoUsuarioLabel.setLabelFor(tipoUsuarioField);
        numeroSerieField = new JTextField();
        numeroSerieField.setEditable(false);
        numeroSerieLabel = new JLabel("Numero de serie: ");
        numeroSerieLabel.setLabelFor(numeroSerieField);
        // Labels and fields are paired by index, so label i names field i in the rows built by
        // addLabelTextRows.
        JLabel[] labels = { uvusLabel, dniLabel,
                nombreApellidosLabel, tipoUsuarioLabel,
                numeroSerieLabel };

        JTextField[] textFields = {uvusField,dniField,
                nombreApellidosField,tipoUsuarioField,
                numeroSerieField};

        addLabelTextRows(labels, textFields, gridLayout,camposInfoUsuarioPanel);
        camposInfoUsuarioPanel.setBorder(
                BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(INFORMACION_USUARIO),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        getContentPane().add(camposInfoUsuarioPanel, BorderLayout.CENTER);
    }

    private void createRightPane() {
        // Creamos el panel que contendra la foto del usuario.
        fotoUsuarioPanel = new JPanel();
        fotoUsuarioPanel.setLayout(new BoxLayout(fotoUsuarioPanel, BoxLayout.Y_AXIS));
        ImageIcon fotoUsuario = createImageIcon("noimage.png", FOTO_USUARIO);
        fotoUsuarioPanel.add(new JLabel(fotoUsuario, JLabel.CENTER));
        fotoUsuarioPanel.setBorder(
                BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(FOTO_USUARIO),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        getContentPane().add(fotoUsuarioPanel, BorderLayout.EAST);
    }

    private void createLowerPane() {
        // Panel inferior con los mensajes de estado del applet.
        informationPanel = new JPanel();
        informationPanel.setLayout(new BorderLayout());
        infoEjecucion = new JTextArea();
        infoEjecucion.setLineWrap(true);
        // Verdana is requested by name; if that family is not installed, Java substitutes a
        // default logical font.
        Font font = new Font("Verdana",Font.BOLD,12);
        infoEjecucion.setFont(font);
        informationPanel.add(infoEjecucion);
        informationPanel.setBorder(
                BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(INFORMACION_APPLET),
                        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
        getContentPane().add(informationPanel, BorderLayout.SOUTH);
    }

    /** Returns an ImageIcon, or null if the path was invalid. */
    protected ImageIcon createImageIcon(String path, String description) {
        // A relative path is looked up on the classpath next to this class's package; a null
        // result leaves the photo label with no icon.
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL, description);
        } else {
            System.err.println(NO_PATH + path);
            return null;
        }
    }

    private void addLabelTextRows(JLabel[] labels,
                                  JTextField[] textFields,
                                  GridBagLayout gridbag,
                                  Container container) {
        // The same constraints object serves every component: each add stores a copy, but every
        // value set for a field carries over to the next label unless it is reset.
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.EAST;

        int numLabels = labels.length;

        // textFields must be at least as long as labels, or textFields[i] throws
        // ArrayIndexOutOfBoundsException; the five pairs from createCenterPane give five rows.
        for (int i = 0; i < numLabels; i++) {

            // The label takes the next-to-last cell of its row; NONE and 0.0 undo the field's
            // stretch from the previous pass, and the 5-pixel top inset spaces the rows.
            c.gridwidth = GridBagConstraints.RELATIVE; // next-to-last
            c.fill = GridBagConstraints.NONE;      // reset to default
            c.weightx = 0.0;                       // reset to default
            c.insets = new Insets(5, 0, 0, 0);
            container.add(labels[i], c);

            // The field closes the row; weight 1.0 gives the field column all spare width, and
            // HORIZONTAL fill stretches the field across it.
            c.gridwidth = GridBagConstraints.REMAINDER;     //end row
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1.0;
            container.add(textFields[i], c);
        }
    }
}
