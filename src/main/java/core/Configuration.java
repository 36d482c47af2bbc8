package core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Logger;

/**
 * This class is to manage the Configuration file. The methods are from
 * the same methods in Properties plus the construction and file retrieving.
 */
public class Configuration {
    /**
     * Relative path, resolved against the process working directory.
     */
    private final static String DEFAULT_CONF_FILENAME = "./conf.xml";

    private String conf_file_name;
    private File conf_file;
    private Properties conf;

    public static String CLIENT_PORT = "client_port";
    public static String PREFERRED_CLIENT_IP = "preferred_client_ip";
    public static String MAX_CONN_SERVER = "max_conn_server";
    public static String MIN_CONN_SERVER = "min_conn_server";
    public static String NUM_OF_RETRIES = "conn_retry_num";
    public static String RETRY_INTERVAL_IN_SEC = "conn_retry_interval_in_sec";
    public static String CONN_TIMEOUT_IN_SEC = "conn_timeout_in_sec";
    public static String MIN_HTTP_SWITCHOVER_IN_SEC = "min_http_switchover_in_sec";
    public static String MAX_UPLOAD_RATE_IN_KBPS = "upload_rate_kbps";
    public static String MAX_UPLOAD_BURST_SIZE_KB = "upload_burst_size_kb";
    public static String MAX_MEM_IN_MB = "max_mem_in_mb";
    public static String MAX_DISK_IN_MB = "max_disk_in_mb";
    public static String NUM_OF_SESSION_MEMORY = "num_of_session_memory";
    public static String NUM_OF_SESSION_HISTORY = "num_of_session_history";
    public static String MEDIA_DIRECTORY = "media_directory";
    public static String FORWARD_PORT = "forward_port";
    public static String PIECE_SIZE = "piece_size";
    public static String LC_COUNTRY = "lc_country";
    public static String LC_LANGUAGE = "lc_language";
    public static String UPDATE_URL = "update_url";
    public static String TRACKERLIST_URL = "trackerlist_url";
    private ResourceBundle messages;

    // default "key value" pairs, used when no configuration file can be read
    private static final String DEFAULTS =
                    "client_port                  8888 "
                    + "max_conn_server              6 "
                    + "min_conn_server              1 "
                    + "conn_retry_num               3 "
                    + "conn_retry_interval_in_sec   5 "
                    + "conn_timeout_in_sec          15 "
                    + "min_http_switchover_in_sec   10 "
                    + "upload_rate_kbps             100000 "
                    + "upload_burst_size_kb         100000 "
                    + "max_mem_in_mb                256 "
                    + "max_disk_in_mb               10000 "
                    + "num_of_session_memory        5 "
                    + "num_of_session_history       1000 "
                    + "media_directory              media "
                    + "forward_port                 54321 "
                    + "piece_size                   1 "
                    + "lc_country                      CA "
                    + "lc_language                     en "
                    + "update_url                      http://pcdn-host.example/pCDN/updates.txt "
                    + "hbg_timeout                  10800000 "
                    + "hbg_interval                 1800000 "
                    + "trackerlist_url              http://pcdn-host.example/pCDN/trackerlist.txt";

    /**
     * Resource directory variable
     */
    public static final String RESOURCE_DIR = "resources" + File.separator;


    /**
     * The constructor. Initialize the configuration contents
     */
    public Configuration(Logger log) {
        this(DEFAULT_CONF_FILENAME, log);
    }

    public Configuration(String file_name, Logger log) {
        conf_file_name = file_name;
        conf_file = new File(conf_file_name);
        conf = new Properties();
        if (conf_file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(conf_file_name);
                conf.load(fis);
                fis.close();
                // The bundle locale comes from lc_language and lc_country in the loaded file.
                loadMessages();
                // Returning here skips the defaults and the rewrite, so a readable file is kept
                // exactly as loaded.
                return;
            } catch (IOException e) {
                log.info("Unable to read Configuration: " + e);
            }
        }

        //give default values if configuration file doesn't exists
        StringTokenizer st = new StringTokenizer(DEFAULTS);
        // Tokens are taken in key/value pairs, so DEFAULTS must hold an even number of tokens and
        // no value may contain whitespace; an odd count makes the second nextToken throw
        // NoSuchElementException.
        while (st.hasMoreTokens()) {
            conf.put(st.nextToken(), st.nextToken());
        }
        // Writes the defaults back to disk, so a file that existed but failed to read is
        // overwritten with the defaults.
        storeFile(log);
        loadMessages();
    }

    /**
     * Load the message bundle of the locale that lc_language and lc_country name
     */
    private void loadMessages() {
        messages = ResourceBundle.getBundle("resources/languages/"
                + "MessagesBundle", new Locale(conf.getProperty(LC_LANGUAGE),
                conf.getProperty(LC_COUNTRY)), this.getClass().getClassLoader());
    }

    /**
     * A copy constructor for configuration
     */
    public Configuration(Configuration other) {
        // Only the properties are copied, and a change to one copy does not reach the other; file
        // name, file and messages are left null.
        this.conf = (Properties) other.conf.clone();
    }

    /**
     * Copy the other conf to this one
     */
    public void copy_conf(Configuration other) {
        // Shares the other Properties object rather than copying it, so later set calls on either
        // instance are seen by both.
        conf = other.conf;
    }

    public boolean require_reboot(Configuration other) {
        // Returns true when any of these seven keys differs; all other keys can change without a
        // reboot. preferred_client_ip has no default, so it is compared null-safe.
        if (conf.getProperty(CLIENT_PORT).equals(other.conf.getProperty(CLIENT_PORT))
                && conf.getProperty(MAX_MEM_IN_MB).equals(other.conf.getProperty(MAX_MEM_IN_MB))
                && conf.getProperty(MAX_DISK_IN_MB).equals(other.conf.getProperty(MAX_DISK_IN_MB))
                && conf.getProperty(MEDIA_DIRECTORY).equals(other.conf.getProperty(MEDIA_DIRECTORY))
                && conf.getProperty(FORWARD_PORT).equals(other.conf.getProperty(FORWARD_PORT))
                && conf.getProperty(PIECE_SIZE).equals(other.conf.getProperty(PIECE_SIZE))
                && Objects.equals(conf.getProperty(PREFERRED_CLIENT_IP), other.conf.getProperty(PREFERRED_CLIENT_IP))){
            return false;
        } else {
            return true;
        }
    }


    /**
     * Set a new property to the conf
     */
    public void set(String prop, String value) {
        conf.setProperty(prop, value);
    }


    /**
     * Get the non-Internet/http related options
     */
    public String getString(String name) {
        return conf.getProperty(name);
    }

    /**
     * Resolve the named property to a host name and store it back in the conf
     */
    public String getHost(String name) {
        // Stores the resolved name back, so later getString calls on this key return the resolved
        // form rather than the original text.
        String host = check_ip(conf.getProperty(name), false);
        conf.setProperty(name, host);
        return host;
    }

    public String getIp(String name) {
        String ip = check_ip(conf.getProperty(name), true);
        conf.setProperty(name, ip);
        return ip;
    }

    /**
     * Get the non-Internet/http related options
     */
    public int getInteger(String name) {
        // A missing or non-numeric value throws NumberFormatException.
        return Integer.parseInt(conf.getProperty(name));
    }

    /**
     * Get the ResourceBundle for MessagesBundle
     *
     * @return ResourceBundle
     */
    public ResourceBundle getResourceBundle() {
        return messages;
    }


    /**
     * Get the non-Internet/http related options
     */
    public float getFloat(String name) {
        // A missing value throws NullPointerException and a non-numeric one NumberFormatException.
        return Float.parseFloat(conf.getProperty(name));
    }

    /**
     * Write the conf file to the disk.
     */
    public void storeFile(Logger log) {
        try {
            // Replaces the whole file in Properties text format, whatever the file name's
            // extension.
            FileOutputStream fos = new FileOutputStream(conf_file_name);
            conf.store(fos, null);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            log.info("Unable to write the Configuration file: " + e);
        }
    }

    /**
     * Check the ip address or host name
     *
     * @param str The ip address or host name
     * @param ip  if true, then get ip address, otherwise get host name
     */
    String check_ip(String str, boolean ip) {
        InetAddress address;
        try {
            // This may do a DNS lookup and block.
            address = InetAddress.getByName(str);
            if (ip) {
                return address.getHostAddress(); //return the ip address
            } else {
                return address.getHostName(); //return the host name
            }

        } catch (UnknownHostException e) {
            // An unresolvable name falls back to the loopback address or name, so callers always
            // get a non-null result.
            if (ip) {
                return "127.0.0.1"; //return localhost ip address
            } else {
                return "localhost"; //return local host name
            }
        }
    } // of check ip
} // of class
