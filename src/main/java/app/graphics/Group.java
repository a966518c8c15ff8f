/*
 * Keeps an ordered list of scene objects in which later entries paint over earlier ones, and keeps
 * each child's parent link in step with that list. Adding first detaches the object from its
 * current group, and removing clears the link. Painting shifts the graphics origin by the given
 * offset, narrows the clip to the group's rectangle there, paints every child in list order, then
 * restores clip and origin.
 */
package app.graphics;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Group {
    private int x, y, width, height;
    private Vector children;
    //@@ Create a group with an unbounded region
    public Group() {
        // Default bounds start at the origin and reach Integer.MAX_VALUE, so painting does not
        // narrow the children's clip until setBounds is called.
        setBounds(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        children = new Vector(5);
    }
    //@@ Add object on top of the others
    public final void add(SceneObject obj) {
        addAt(obj, size());
    }
    //@@ Add object at a specific index
    public final void addAt(SceneObject obj, int index) {
        if (obj == null) {
            throw new NullPointerException("Cannot add a null GraphicsObject");
        }
        if (obj.getParent() != null) {
            // Removing the object from this same list shifts later entries down by one, so the
            // index is lowered to match; for [A,B,C,D], add(B) asks for 4, becomes 3 on [A,C,D]
            // and puts B on top.
            if (obj.getParent() == this && children.indexOf(obj) < index) {
                index--;
            }
            obj.getParent().remove(obj);
        }
        obj.setParent(this);
        children.insertElementAt(obj, index);
    }
    //@@ Remove object 
    public final void remove(SceneObject obj) {
        if (obj == null || obj.getParent() != this) {
            return;
        }
        obj.setParent(null);
        children.removeElement(obj);
    }
    //@@ Return the number of objects
    public final int size() {
        return children.size();
    }
    //@@ Set the group's boundary
    public final void setBounds(int boundX, int boundY, int boundwidth, int boundheight) {
        this.x = boundX;
        this.y = boundY;
        this.width = boundwidth;
        this.height = boundheight;
    }
    //@@ Return region of the group
    public final int getX() {
        return x;
    }
    public final int getY() {
        return y;
    }
    public final int getWidth() {
        return width;
    }
    public final int getHeight() {
        return height;
    }
    //@@ Paint the children at the given offset
    public final void paint(Graphics g, int atX, int atY) {
        g.translate(atX, atY);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if(Geometry.intersects(clipX, clipY, clipW, clipH, 0, 0, width, height)) {
            g.clipRect(0, 0, width, height);
            for (int i = 0; i < children.size(); ++i) {
                ((SceneObject)children.elementAt(i)).paint(g);
            }
            // clipRect can only shrink the clip, so the caller's clip is put back before the
            // translation is undone.
            g.setClip(clipX, clipY, clipW, clipH);
        }
        g.translate(-atX, -atY);
    }
}
