// Stand-in for JBuilder's XY layout: places each component at its XYConstraints.
package com.borland.jbcl.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;

public class XYLayout implements LayoutManager2 {
  int width, height;
  HashMap<Component, XYConstraints> constraints = new HashMap<Component, XYConstraints>();

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public void addLayoutComponent(Component comp, Object constraint) {
    constraints.put(comp, (XYConstraints)constraint);
  }

  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
    constraints.remove(comp);
  }

  /* The set width and height, or else the extent of the components. */
  public Dimension preferredLayoutSize(Container parent) {
    int w = 0, h = 0;
    for (XYConstraints c : constraints.values()) {
      w = Math.max(w, c.x + c.width);
      h = Math.max(h, c.y + c.height);
    }
    Insets insets = parent.getInsets();
    return new Dimension((width > 0 ? width : w) + insets.left + insets.right,
                         (height > 0 ? height : h) + insets.top + insets.bottom);
  }

  public Dimension minimumLayoutSize(Container parent) {
    return preferredLayoutSize(parent);
  }

  public Dimension maximumLayoutSize(Container parent) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public float getLayoutAlignmentX(Container parent) {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container parent) {
    return 0.5f;
  }

  public void invalidateLayout(Container parent) {
  }

  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    for (Component comp : parent.getComponents()) {
      XYConstraints c = constraints.get(comp);
      if (c != null)
        comp.setBounds(insets.left + c.x, insets.top + c.y, c.width, c.height);
    }
  }
}
