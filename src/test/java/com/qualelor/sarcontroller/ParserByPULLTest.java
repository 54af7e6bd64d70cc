/*
 * Parses a two-entry command list from an in-memory XML stream and checks that MyAdapter shows
 * each command's name in its row text view.
 */
package com.qualelor.sarcontroller;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParserByPULLTest {
    @Test
    public void commandsAreParsedAndTheAdapterShowsTheirNames() throws Throwable {
        // Each commands element has an id attribute plus name and command children; the names DSI
        // 1 and DSI 5 are what the list shows.
        String xml = "<list><commands id=\"1\"><name>DSI 1</name><command>AT+ERFIDX=1,1</command>"
                + "</commands><commands id=\"2\"><name>DSI 5</name><command>AT+ERFIDX=1,5</command>"
                + "</commands></list>";
        List<Command> commands = ParserByPULL.getCommands(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, commands.size());
        assertEquals("DSI 1", commands.get(0).getName());

        MyAdapter adapter = new MyAdapter(commands);
        assertEquals(2, adapter.getCount());
        // With no view to reuse, the row for position 1 is built afresh inside a ListView parent.
        TextView row = adapter.getView(1, null, new ListView(RuntimeEnvironment.getApplication()))
                .findViewById(R.id.rcommand_list_item_tv);
        assertEquals("DSI 5", row.getText());
    }
}
