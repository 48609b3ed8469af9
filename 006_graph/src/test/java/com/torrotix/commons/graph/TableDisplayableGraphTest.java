package com.torrotix.commons.graph;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TableDisplayableGraphTest {

    /**
     * "width x depth [row, ...]", each vertex of a row as data, width, 'h', height, left to right.
     */
    private static String layout(TableDisplayableGraph<String> g) {
        List<String> rows = new ArrayList<String>();
        for (List<Vertex<String>> row : g.getVerticesByDepth()) {
            StringBuilder s = new StringBuilder();
            for (Vertex<String> v : row) {
                s.append(v.getData()).append(v.getWidth()).append('h').append(v.getHeight()).append(' ');
            }
            rows.add(s.toString().trim());
        }
        return g.getWidth() + "x" + g.getMaxDepth() + " " + rows;
    }

    @Test
    public void spacingGivesDepthsWidthsOrdersAndHeightsAfterEachChange() {
        TableDisplayableGraph<String> g = new TableDisplayableGraph<String>();
        for (String data : "X A B C D E Y".split(" ")) {
            g.createVertex(data);
        }
        for (String arc : "A>B A>C A>E B>D C>D X>Y X>E".split(" ")) {
            g.addArc(arc.substring(0, 1), arc.substring(2));
        }
        // A's two single-parent children halve it, so the sources double; E joins A and X
        assertEquals("4x3 [A2h1 X2h1, B1h1 C1h1 E4h2 Y2h2, D2h1]", layout(g));
        g.removeVertex("E", false);
        g.addArc("A", "Y");
        assertEquals("4x3 [A2h1 X2h1, B1h1 C1h1 Y4h2, D2h1]", layout(g));
        g.removeVertex("B", true); // and D with it
        assertEquals("2x2 [A1h1 X1h1, C1h1 Y2h1]", layout(g.duplicate()));
    }
}
