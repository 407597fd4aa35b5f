/*
 * Checks that TreeNode.getTreeNode builds a map of exactly four entries, text, id, leaf and
 * iconCls. A null icon class falls back to icon-app, while a given one is kept.
 */
package cl.obdetra.commons.mvc.view.extjs;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class TreeNodeTest {

	@Test
	public void buildsTheNodeAndFallsBackToTheAppIcon() {
		Map<String, Object> node = TreeNode.getTreeNode("Users", "n1", Boolean.TRUE, null);
		assertEquals(4, node.size());
		assertEquals("Users", node.get("text"));
		assertEquals("n1", node.get("id"));
		assertEquals(Boolean.TRUE, node.get("leaf"));
		assertEquals("icon-app", node.get("iconCls"));
		assertEquals("icon-user", TreeNode.getTreeNode("Users", "n1", false, "icon-user").get("iconCls"));
	}
}
