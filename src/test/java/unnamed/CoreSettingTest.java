/*
 * Checks how CoreSetting finds a value by name in core_config.conf, or by key inside a bracketed
 * IP section of another file, using files written once before all tests.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoreSettingTest {

    @BeforeAll
    static void Files() throws Exception {
        TestTools.ResetFolder();
        // The udp_port2 line shows that names match whole; "6 6" shows that spaces inside the
        // value are dropped; the empty line keeps rack_port out of reach.
        Files.write(Paths.get("core_config.conf"),
                "udp_port2 = 5\n   udp_port   =   6 6  \n\nrack_port = 7\n".getBytes());
        Files.write(Paths.get("gui_config.conf"),
                "[ 127.0.0.1 ]\nport = 1\n[127.0.0.9]\nport2 = 5\nname = report\nport = 9\nresolved_rack_list = 127.0.0.2\n".getBytes());
    }

    /**
     * GetSetting has to run before getValue for the value to be filled in.
     */
    static String Value(CoreSetting setting) {
        setting.GetSetting();
        return setting.getValue();
    }

    @Test
    void NameLookupIgnoresSpacesMatchesWholeNamesAndStopsAtTheFirstEmptyLine() {
        assertEquals("66", Value(new CoreSetting("udp_port")));
        assertNull(Value(new CoreSetting("rack_port")));
    }

    @Test
    void SectionLookupFindsTheWholeKeyInItsSectionOnly() {
        assertEquals("1", Value(new CoreSetting("port", "gui_config.conf", "127.0.0.1")));
        assertEquals("9", Value(new CoreSetting("port", "gui_config.conf", "127.0.0.9")));
        // missing before the next section: empty; missing before the end of the file: unset
        assertEquals("", Value(new CoreSetting("resolved_rack_list", "gui_config.conf", "127.0.0.1")));
        assertNull(Value(new CoreSetting("preferred_rack_list", "gui_config.conf", "127.0.0.9")));
    }
}
