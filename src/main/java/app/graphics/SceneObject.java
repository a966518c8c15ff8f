package app.graphics;

import javax.microedition.lcdui.Graphics;

/**
 * Base for drawable scene objects. Position is in the same space as the parent group, and paint
 * implementations subtract the parent's x and y.
 */
public abstract class SceneObject {
    private int x, y, width, height;
    private boolean visible;
    private Group parent;
    //@@ Set location 
    public final void setPosition(final int newX, final int newY) {
        this.x = newX;
        this.y = newY;
    }
    //@@ Set width and height
    public final void setSize(final int width, final int height) {
        this.width = width;
        this.height = height;
    }
    //@@ Moves the SceneObject
    public final void move(final int deltaX, final int deltaY) {
        this.x += deltaX;
        this.y += deltaY;
    }
    //@@ Return X axis
    public final int getX() {
        return this.x;
    }
    //@@ Return Y axis
    public final int getY() {
        return this.y;
    }
    //@@ Return size
    public final int getWidth() {
        return this.width;
    }
    public final int getHeight() {
        return this.height;
    }
    //@@ Sets the SceneObject to be visible or invisible. 
    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }
    //@@ Checks the visibility of this SceneObject. 
    public final boolean isVisible() {
        return this.visible;
    }
    //@@ Set the parent domain of object
    final void setParent(final Group parent) {
        this.parent = parent;
    }
    //@@ Return parent domain 
    final Group getParent() {
        return this.parent;
    }
    //@@ Paints the SceneObject using the specified Graphics object.
    public abstract void paint(final Graphics g);
}
