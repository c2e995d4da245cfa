// Stand-in for the simulation platform that loads the agent: reads the settings file.
package logist.config;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import logist.LogistSettings;
import logist.LogistSettings.TimeoutKey;

public class Parsers {
    /** Reads the timeouts in milliseconds from elements named setup, bid and plan. */
    public static LogistSettings parseSettings(String path) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));
        Map<TimeoutKey, Long> timeouts = new EnumMap<>(TimeoutKey.class);
        for (TimeoutKey key : TimeoutKey.values()) {
            Node node = document.getElementsByTagName(key.name().toLowerCase()).item(0);
            if (node == null) {
                throw new Exception(path + " has no " + key.name().toLowerCase() + " timeout");
            }
            timeouts.put(key, Long.parseLong(node.getTextContent().trim()));
        }
        return new LogistSettings(timeouts);
    }
}
