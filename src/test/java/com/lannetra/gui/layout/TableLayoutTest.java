/*
 * Checks that laying out a widget in the first cell of a 2x2 TableLayout grows that cell, pushing
 * cell 1 right by the widget's width and cell 2 down by its height.
 */
package com.lannetra.gui.layout;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.api.TestPlatform;
import com.lannetra.d.ui.Button;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TableLayoutTest {

    @Test
    public void aWidgetLaidOutMovesTheCellsBesideAndBelowItAndEveryCellIsCounted() {
        TestPlatform.init();
        TableLayout table = new TableLayout(2, 2);
        Button first = new Button(40, "One");
        table.layout(first);
        // the first cell grew to the widget, so its right and lower neighbours moved past it
        assertEquals(first.getWidth(), table.getCell(1).getX());
        assertEquals(first.getHeight(), table.getCell(2).getY());
        // The count covers every cell of the table, 2 times 2, not only the filled one.
        assertEquals(4, table.getCellCount());
    }
}
