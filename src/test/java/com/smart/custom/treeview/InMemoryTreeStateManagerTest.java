package com.smart.custom.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * The organization picker builds its tree through TreeNodeBuilder and shows, counts and selects
 * the visible nodes only (select-all compares against getVisibleCount()).
 */
public class InMemoryTreeStateManagerTest {

	private InMemoryTreeStateManager<Object> manager;

	@Before
	public void buildCompany() {
		manager = new InMemoryTreeStateManager<Object>();
		TreeNodeBuilder<Object> builder = new TreeNodeBuilder<Object>(manager);
		builder.reset();
		builder.addNode(null, "company", true);
		builder.addNode("company", "sales", false);
		builder.addNode("sales", "anna", false);
		builder.addNode("sales", "team", false);
		builder.addNode("team", "bo", false);
		builder.addNode("company", "carl", false);
		builder.addNode(null, "personal", false);
	}

	@Test
	public void onlyNodesUnderExpandedParentsAreVisibleInTreeOrder() {
		assertEquals(Arrays.<Object>asList("company", "sales", "carl", "personal"), manager.getVisibleList());
		assertEquals(4, manager.getVisibleCount());
		TreeNodeInfo<Object> anna = manager.getNodeInfo("anna");
		assertEquals(2, anna.getLevel());
		assertFalse(anna.getVisible());
		assertTrue(manager.getNodeInfo("sales").getWithChildren());
		assertFalse(manager.getNodeInfo("carl").getWithChildren());
		assertEquals(Arrays.<Object>asList("team", "sales", "company"), manager.getParentList("bo"));
	}

	@Test
	public void expandingAndCollapsingChangesWhatIsShown() {
		manager.expandDirectChildren("sales");
		assertEquals(Arrays.<Object>asList("company", "sales", "anna", "team", "carl", "personal"),
				manager.getVisibleList());

		manager.collapseChildren("company");
		assertEquals(Arrays.<Object>asList("company", "personal"), manager.getVisibleList());
		assertFalse(manager.getNodeInfo("anna").getVisible());

		manager.expandEverythingBelow("company");
		assertEquals(7, manager.getVisibleCount());
		assertTrue(manager.getNodeInfo("bo").getVisible());

		new TreeNodeBuilder<Object>(manager).reset();
		assertEquals(0, manager.getVisibleCount());
		assertTrue(manager.getChildren(null).isEmpty());
	}
}
