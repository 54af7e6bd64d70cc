/*
 * Walks RegisterOperationActivity through choosing, reading and writing a register, checking the
 * result text after each button click.
 */
package com.qualelor.sarcontroller;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterOperationActivityTest {
    private static String click(Activity screen, int button, int result) {
        screen.findViewById(button).performClick();
        return ((TextView) screen.findViewById(result)).getText().toString();
    }

    @Test
    public void listsReadsAndWritesTheChipRegisters() {
        Activity screen = Robolectric.buildActivity(RegisterOperationActivity.class).setup().get();
        // Before a register is chosen, reading reports register 0 as failed and writing asks for
        // an address.
        assertEquals("寄存器0读取失败", click(screen, R.id.read_register, R.id.read_register_result));
        assertEquals("请输入寄存器地址", click(screen, R.id.write_register, R.id.write_register_result));

        ListView list = screen.findViewById(R.id.register_listview);
        screen.findViewById(R.id.choose_register_button).performClick();
        assertTrue(list.isShown());
        // The picker offers six registers, and the one at position 3 is 16.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(16, list.getAdapter().getItem(3));
        list.performItemClick(null, 3, 3);
        assertEquals("16", ((TextView) screen.findViewById(R.id.choose_register_button)).getText());
        // Register 16 reads 7 before anything is written.
        assertEquals("寄存器16地址为:7", click(screen, R.id.read_register, R.id.read_register_result));

        ((EditText) screen.findViewById(R.id.write_register_address_et)).setText("42");
        // Writing 42 succeeds and reads back as 42.
        assertEquals("寄存器16写入成功", click(screen, R.id.write_register, R.id.write_register_result));
        assertEquals("寄存器16地址为:42", click(screen, R.id.read_register, R.id.read_register_result));

        ((EditText) screen.findViewById(R.id.write_register_address_et)).setText("abc");
        // A non-numeric value gives the exception message and leaves the stored 42 unchanged.
        assertTrue(click(screen, R.id.write_register, R.id.write_register_result).startsWith("写寄存器异常error:"));
        assertEquals("寄存器16地址为:42", click(screen, R.id.read_register, R.id.read_register_result));
    }
}
