/*
 * Converts a settings file in the working directory between YAML and JSON. With no argument, main
 * reads settings.yaml, optionally narrows it to the section named by its active_section_name key,
 * and writes the result to settings.json. The "reverse" argument reads settings.json and
 * overwrites settings.yaml. The "stash_original_settings" argument writes the JSON content,
 * wrapped under an "original" key, to _qortrolled/original.settings.yaml. Every mode passes the
 * parsed map through the shared data field, so a read must run before the matching write, and
 * debug lines are printed in ANSI colors only when QORTROL_NOISY_DEBUG is "true".
 */
import com.github.underscore.U;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class Preparor {
    // settings/config data, read from file
    private String yamlFileStr = null;
    private String jsonFileStr = null;
    /**
     * Holds the map from the latest readYamlFile or readJsonFile call; it stays null until one of
     * them runs, and the write methods serialize whatever it holds.
     */
    private Map<String, Object> data;

    /**
     * Field initializers run before the constructor body, so util already exists when initialize
     * logs through it.
     */
    private final Util util = new Util();

    public static void main(String[] args) {
        Preparor obj = new Preparor();
        String option = null;
        if (args.length > 0) {
            option = args[0];
        }
        // Any argument other than the two recognized ones matches no branch, so nothing is read or
        // written.
        if (option == null) {
            obj.run_normal();
        } else if (option.equals("stash_original_settings")) {
            obj.run_stash_original_settings();
        } else if (option.equals("reverse")) {
            obj.run_reverse();
        }
    }

    public Preparor() {
        util.debug("Java running Preparor main");
        initialize();
    }


    private void initialize() {
        util.debug_func("initialize");
        String settingsDirStr = System.getProperty("user.dir");
        yamlFileStr = settingsDirStr + "/settings.yaml";
        // For example, /work/settings.yaml becomes /work/settings.json.
        jsonFileStr = yamlFileStr.replace(".yaml", ".json");
        util.debug("settingsDir", settingsDirStr);
        util.debug("yamlFileStr", yamlFileStr);
        util.debug("jsonFileStr", jsonFileStr);
    }

    private void run_normal() {
        readYamlFile();
        writeJsonFile();
    }

    private void run_reverse() {
        util.debug_func("run_reverse");
        readJsonFile();
        // The JSON content overwrites settings.yaml as it is, so {"a":1} becomes "a: 1".
        writeYamlFile();
    }

    private void run_stash_original_settings() {
        util.debug_func("run_special");
        readJsonFile();
        // Wrapping the map puts all the settings under one top-level "original:" key in the
        // written YAML.
        Map<String, Object> nestedData = new HashMap<String, Object>();
        nestedData.put("original", data);
        data = nestedData;
        String settingsDirStr = System.getProperty("user.dir");
        // FileWriter cannot create missing directories, so _qortrolled must already exist or the
        // IOException surfaces as a RuntimeException.
        String yamlOriginalFileStr = settingsDirStr + "/_qortrolled/original.settings.yaml";
        writeYamlFile(yamlOriginalFileStr);
    }

    // SnakeYAML
    private void writeYamlFile() {
        writeYamlFile(yamlFileStr);
    }
    
    private void writeYamlFile(String fileStr) {
        util.debug_func("writeYamlFile");

        Yaml yaml = new Yaml();
        // dumpAsMap renders the top-level map as block-style YAML keys rather than as one inline
        // mapping.
        String txt = yaml.dumpAsMap(data);

        util.debug(txt);

        try {
            FileWriter file = new FileWriter(fileStr);
            file.write(txt);
            file.flush();
            file.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // SnakeYAML
    private void readYamlFile() {
        util.debug_func("readYamlFile");

        File f = new File(yamlFileStr);
        // fail only prints a red message and does not throw, so a missing file then surfaces as
        // the FileNotFoundException wrapped below.
        if (!f.exists()) {
            util.fail("File not exist: " + yamlFileStr);
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(yamlFileStr);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }

        Yaml yaml = new Yaml();
        // SnakeYAML returns null for an empty document, which is why the null check follows the
        // close.
        Map<String, Object> allData = yaml.load(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (allData == null) {
            throw new RuntimeException("File empty: " + yamlFileStr);
        }
        // The cast throws ClassCastException if this key holds a non-string value, and that
        // exception is not caught here.
        String active_section_name = (String) allData.get("active_section_name");
        if (active_section_name == null) {
            data = allData;
        } else {
            // get only active_section_name section
            try {
                // With active_section_name set to dev and a dev mapping of port set to 1, data
                // becomes just that port entry, and all other top-level keys are dropped. A
                // missing section makes data null, and entrySet then throws NullPointerException.
                data = (Map<String, Object>) allData.get(active_section_name);
                // The entries are copied so that data is a new HashMap, separate from the map
                // SnakeYAML built.
                Map<String, Object> sectionCopy = new HashMap<String, Object>();
                for (Map.Entry<String, Object> entry: data.entrySet()) {
                    sectionCopy.put(entry.getKey(), entry.getValue());
                }
                data = sectionCopy;
            } catch (ClassCastException e) {
                throw new RuntimeException(e);
            }
        }

        util.debug("data: " + data);
    }

    private void writeJsonFile() {
        util.debug_func("writeJsonFile");
        String json_str = U.toJson(data);

        util.debug(json_str);

        try {
            FileWriter file = new FileWriter(jsonFileStr);
            file.write(json_str);
            file.flush();
            file.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void readJsonFile() {
        util.debug_func("readJsonFile");
        File f = new File(jsonFileStr);
        if (!f.exists()) {
            util.fail("File not exist: " + jsonFileStr);
        }

        String json_str = null;
        Path filePath = Path.of(jsonFileStr);
        try {
            json_str = Files.readString(filePath);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // todo warning: not type safe
        data = (Map<String, Object>) U.fromJson(json_str);

        util.debug("data from json: " + data.toString());
    }

    private enum Color {
        RESET("0"),
        BLACK("30"),
        RED("31"),
        GREEN("32"),
        YELLOW("33"),
        BLUE("34"),
        PURPLE("35"),
        CYAN("36"),
        WHITE("37"),
        GREYISH("1;37")  // Ziemlich weiss, weitlich-grau
        ;

        private final String code;

        Color(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * For example, RED yields ESC[31m and GREYISH yields ESC[1;37m.
         */
        public String ansi() {
            return "\u001B[" + code + "m";
        }
    }

    private class Util {
        private boolean NOISY = false;
        /**
         * This reset code is appended after every message, so the color does not carry over into
         * later terminal output.
         */
        private final String reset = Color.RESET.ansi();

        public Util() {
            String noisy = System.getenv("QORTROL_NOISY_DEBUG");
            // Only the exact lowercase value "true" enables output; "TRUE" or "1" leaves debugging
            // off.
            if (noisy != null && noisy.equals("true")) {
                NOISY = true;
            }
        }

        private void debug(String label, String value) {
            debug(label + ": " + value);
        }
        public void debug(String txt) {
            print_color_noisy(Color.GREYISH, txt);
        }
        public void debug_func(String txt) {
            print_color_noisy(Color.BLUE, txt);
        }
        /**
         * This goes through print_color directly, so failures show even when NOISY is false.
         */
        public void fail(String txt) {
            print_color(Color.RED, txt);
        }
        public void print_color(Color color, String txt) {
            System.out.println(color.ansi() + txt + reset);
        }
        private void print_color_noisy(Color color, String txt) {
            if (NOISY) {
                print_color(color, txt);
            }
        }
    }
}
