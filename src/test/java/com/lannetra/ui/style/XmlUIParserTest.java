/*
 * Feeds XmlUIParser a small package through PackageFiles and checks the registry it returns. The
 * manifest names a style file, a selector file and a layout, and parseManifest reads them in that
 * order. The layout becomes a view tree whose ids, parent links, style colour and selector-driven
 * sizes are checked. A second test checks how Style parses number strings: units and fraction
 * dropped, sign and top colour byte kept.
 */
package com.lannetra.ui.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;
import com.lannetra.ui.widget.BaseView2;
import com.lannetra.ui.widget.ButtonView;
import com.lannetra.ui.widget.LinearLayout;
import com.lannetra.ui.widget.SelectorView;
import com.lannetra.ui.widget.TextView;
import com.lannetra.viewer.ViewerTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XmlUIParserTest {

    @Test
    public void layoutIsParsedIntoViewsWithStyleAndSelectorApplied() throws Exception {
        ViewerTestSupport.init();
        // Each file is named by bare path, the same string the manifest and the @img references
        // use.
        PackageFiles files = new PackageFiles()
                .text("Manifest.xml", "<m><style file=\"s.xml\"/><selector file=\"sel.xml\"/><layout file=\"main.xml\"/></m>")
                .text("s.xml", "<styles><style name=\"TextView\" textColor=\"#FFFFFF\"/></styles>")
                .text("sel.xml", "<selectors>"
                        + "<selector name=\"btn\" state_normal=\"@img/btn.png\" state_pressed=\"@img/btn_p.png\"/>"
                        + "<selector name=\"plain\" state_normal=\"@img/small.png\"/>"
                        + "</selectors>")
                .text("main.xml", "<LinearLayout id=\"root\">"
                        + "<TextView id=\"t\" text=\"Hello\" width=\"wrap_content\" height=\"wrap_content\"/>"
                        + "<Button id=\"ok\" background=\"@selector/btn\" width=\"wrap_content\" height=\"wrap_content\"/>"
                        + "</LinearLayout>")
                .image("btn.png", 30, 20)
                .image("btn_p.png", 30, 20)
                .image("small.png", 10, 8);

        // parseManifest reads every file through the provider and returns the registry that holds
        // layouts, ids and selectors.
        ResourceRegistry registry = new XmlUIParser(files).parseManifest();

        BaseView2 root = registry.getKspResource("main.xml");
        assertTrue(root instanceof LinearLayout);
        // The layout's root is also registered under its id.
        assertSame(root, registry.getView("root"));
        TextView text = (TextView) registry.getView("t");
        ButtonView button = (ButtonView) registry.getView("ok");
        assertSame(root, text.getContainer());
        assertSame(root, button.getContainer());
        // style "TextView" from s.xml
        assertEquals(0xFFFFFF, text.getForegroundColor());

        // Content sizes are only valid after remeasure, which lays out the whole tree within the
        // given bounds.
        root.remeasure(ViewerTestSupport.WIDTH, ViewerTestSupport.HEIGHT);
        // the button is as wide as its selector's images
        assertEquals(30, button.getContentWidth());
        assertEquals(20, button.getContentHeight());
        // each <selector> has its own attributes: "plain" only knows its 10x8 image
        SelectorView plain = registry.getSelector("plain");
        // Measured on its own so its size comes only from its single 10x8 image.
        plain.remeasure(100, 100);
        assertEquals(10, plain.getContentWidth());
        assertEquals(8, plain.getContentHeight());
    }

    @Test
    public void numbersKeepTheirSignAndTopByteAndDropTheirFraction() {
        Style style = new Style("s");
        // "1.5dip" reads as 1: the unit and the fraction are dropped.
        style.setString("width", "1.5dip", true);
        style.setString("margin", "-2px 3", true);
        style.setString("colorBackground", "#FF102030", true);
        assertEquals(1, style.getInt("width", 0));
        // "-2px 3" gives a padding whose first value, the top, keeps its minus sign.
        assertEquals(-2, style.getPadding("margin", 0).top);
        // The eight-digit colour keeps its FF top byte as a negative int.
        assertEquals(0xFF102030, style.getInt("colorBackground", 0));
    }
}
