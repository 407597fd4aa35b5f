/*
 * Builds a map with keys text, id, leaf and iconCls describing one tree node; a null icon becomes
 * icon-app.
 */
package cl.obdetra.commons.mvc.view.extjs;

import java.util.HashMap;
import java.util.Map;

public final class TreeNode {
	public static Map<String, Object> getTreeNode(String text, String id, Boolean leaf, String icon) {
		Map<String, Object> _data = new HashMap<String, Object>();
		_data.put("text", text);
		_data.put("id", id);
		_data.put("leaf", leaf);
		_data.put("iconCls", icon == null ? "icon-app" : icon);
		return _data;
	}
}
