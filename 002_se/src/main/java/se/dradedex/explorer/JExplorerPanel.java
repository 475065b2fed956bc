package se.dradedex.explorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import se.dradedex.explorer.event.StructureEvent;
import se.dradedex.explorer.event.StructureListener;
import se.dradedex.io.LinkFile;
import se.dradedex.jalbum.AlbumObject;
import se.dradedex.jalbum.AlbumObjectFactory;
import se.dradedex.jalbum.JAlbum;
import se.dradedex.jalbum.JNewProjectDialog;
import se.dradedex.jalbum.Msg;
import se.dradedex.jalbum.SkinManager;
import se.dradedex.util.FileFilters;

/**
 * This is the main class for the Explorer part in JAlbum.
 * This class is responsible for drag and drop operations, and much more.
 */
public class JExplorerPanel extends JPanel implements DragSourceListener, DragGestureListener, DropTargetListener {

    // This is the background color for the rubber band region
    // The rubber band is a rectangle that marks the selected region.
    private static final Color rubberBandColor = new Color(SystemColor.textHighlight.getRed(),
            SystemColor.textHighlight.getGreen(),
            SystemColor.textHighlight.getBlue(),
            70);

    private static final Color dropTargetColor = new Color(200,200,200);
    private static final Image dropTargetImage =
        new javax.swing.ImageIcon(JAlbumObject.class.getResource("images/droptarget.png")).getImage();

    static final int SMALL_OBJECT_SIZE = 96;
    static final int LARGE_OBJECT_SIZE = 160;
    static final int LABEL_HEIGHT = 20;

    SmartFlowLayout explorerThumbsLayout = new SmartFlowLayout();

    // This is the rectangle for the rubber band.
    Rectangle rubberband;

    // When doing drag and drop operations, this is the caret point.
    private Point caretLocation;

    ExplorerSelectionModel selectionModel = new ExplorerSelectionModel(this);

    final JAlbumExplorer context;

    JAlbumObject closestComp;

    // Whether a dropped component is inserted before [true]
    // or after [false] the closest component.
    boolean insertBefore;

    // Holds the listeners for this class as a Vector;
    // these will then be nofified in fireStructureChanged().
    private transient Vector structureListeners;

    // The size of the icon area (excluding the border area, and the text label)
    Dimension iconBounds;

    // The bounds of the entire JAlbumObject: the icon bounds with LABEL_HEIGHT added.
    Dimension objectSize;

    public JExplorerPanel(final JAlbumExplorer context) {
        this.context = context;

        // this line provides a nice default padding around the objects
        setBorder(new EmptyBorder(5,15,5,15));

        // this sets the default layout for the Explorer panel
        setIconBounds(new Dimension(SMALL_OBJECT_SIZE, SMALL_OBJECT_SIZE));
        explorerThumbsLayout.setAlignment(FlowLayout.LEFT);
        explorerThumbsLayout.setHgap(32);
        explorerThumbsLayout.setVgap(26);
        setLayout(explorerThumbsLayout);

        // This makes JExplorerPanel a drop target
        setDropTarget(new DropTarget(this, this));
    }

    public void setIconBounds(Dimension bounds) {
        iconBounds = bounds;
        // For example, 96x96 icons give 96x116 objects. No relayout is triggered here.
        objectSize = new Dimension(iconBounds.width, iconBounds.height + LABEL_HEIGHT);
    }

    public Dimension getPreferredSize() {
        Dimension p = super.getPreferredSize();
        // The width follows the parent so FlowLayout wraps to the visible width, while the layout
        // still decides the height. A parent is required.
        int preferredWidth = getParent().getWidth();
        return new Dimension(preferredWidth, p.height);
    }

    private boolean isProjectLoaded() {
        // A root folder with an empty name counts as no project, which shows the drop target.
        return context.rootFolder != null &&
               context.rootFolder.getName().length() > 0;
    }

    public void paint(Graphics g) {
        // The overlays are painted after the children so they appear on top of the thumbnails.
        super.paint(g);

        if (!isProjectLoaded()) {
            paintDropTarget(g);
        }

        // draw the rubber band
        if (rubberband != null) {
            paintRubberband(g);
        }

        // do the caret
        if (caretLocation != null) {
            paintCaret(g);
        }
    }

    private void paintDropTarget(Graphics g) {
        // paint the drop target
        int cw = this.getWidth();
        int ch = this.getHeight();
        int iw = dropTargetImage.getWidth(null);
        int ih = dropTargetImage.getHeight(null);
        int ix = (cw-iw)/2;
        // The image is centred and then raised 18 px to leave room for the prompt below it.
        int iy = (ch-ih)/2 - 18;
        g.drawImage(dropTargetImage, ix, iy, this);

        // paint the drop prompt
        g.setColor(dropTargetColor);
        String dropString = Msg.getString("ui.dropPrompt");
        Font oldFont = g.getFont();
        g.setFont(new Font("SansSerif", Font.BOLD, 15));
        Rectangle2D sb = g.getFontMetrics().getStringBounds(dropString, g);
        int sw = (int)sb.getWidth();
        int sh = (int)sb.getHeight();
        int sx = (cw-sw)/2;
        // drawString takes a baseline, so this places the text about 8 px below the image.
        int sy = iy + ih + sh + 8;
        g.drawString(dropString, sx, sy);
        // The font is restored so later painting is unaffected.
        g.setFont(oldFont);
    }

    private void paintRubberband(Graphics g) {
        // A translucent fill (alpha 70) comes first, then an opaque outline in the same hue.
        g.setColor(rubberBandColor);
        g.fillRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);
        g.setColor(SystemColor.textHighlight);
        g.drawRect(rubberband.x, rubberband.y, rubberband.width, rubberband.height);
    }

    private void paintCaret(Graphics g) {
        g.setColor(Color.black);
        Point cl = caretLocation;
        // The caret height comes from objectSize, not the actual child height. With 96-px icons it
        // is 120.
        int h = objectSize.height + 4;
        g.fillRect(cl.x, cl.y, 2, h);
        g.drawLine(cl.x-2, cl.y,   cl.x+3, cl.y);
        g.drawLine(cl.x-1, cl.y+1, cl.x+2, cl.y+1);
        g.drawLine(cl.x-2, cl.y+h,   cl.x+3, cl.y+h);
        g.drawLine(cl.x-1, cl.y+h-1, cl.x+2, cl.y+h-1);
    }

    JAlbumObject getPreviousComponent(JAlbumObject rel) {
        Component[] comps = getComponents();
        // The cast assumes every child is a JAlbumObject. The method returns null for the first
        // child or for an object not in the panel.
        for (int i = 1; i < comps.length; i++) {
            if (comps[i]==rel) return (JAlbumObject)comps[i-1];
        }
        return null;
    }

    JAlbumObject getNextComponent(JAlbumObject rel) {
        Component[] comps = getComponents();
        // The method returns null for the last child or for an object not in the panel.
        for (int i = 0; i < comps.length - 1; i++) {
            if (comps[i]==rel) return (JAlbumObject)comps[i+1];
        }
        return null;
    }

    // This methods attempts to find the object that is
    // closest to the specified point.
    // Used when dragging components around or when dropping
    // files.
    Component getNearestComponent(Point p) {
        Component nearestComp = null;
        Rectangle smallest = null;
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; i++) {
            Rectangle bounds = comps[i].getBounds();
            // A component that contains the point wins at once. With no children, the method
            // returns null.
            if (bounds.contains(p)) {
                return comps[i];
            } else {
                bounds.add(p);
                // Each bounds is grown to include p. The component whose grown box has the
                // smallest area is taken as the nearest. For example, a 96x116 box with p 10 px to
                // its right grows to 106x116. Component.getBounds returns a copy, so the component
                // itself is untouched.
                if (smallest==null || bounds.width*bounds.height < smallest.width*smallest.height) {
                    smallest = bounds;
                    nearestComp = comps[i];
                }
            }
        }
        return nearestComp;
    }

    /**
     * Used for drop target
     */
    public void dragEnter(DropTargetDragEvent dtde) {
        if (isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
            // Any acceptable flavor is accepted as a move, whatever action the source proposed.
            dtde.acceptDrag(DnDConstants.ACTION_MOVE);
        } else {
            dtde.rejectDrag();
        }
    }

    /**
     * Used for drop target
     */
    public void dragOver(DropTargetDragEvent dtde) {
        // accept the drag
        if ((dtde.getSourceActions() & DnDConstants.ACTION_LINK) != 0) {
            dtde.acceptDrag(DnDConstants.ACTION_LINK);
        } else {
            dtde.acceptDrag(dtde.getSourceActions());
        }

        // scroll the rectangle
        Rectangle r = new Rectangle(dtde.getLocation(), new Dimension(60,60));
        // Scrolling a 60x60 box centred on the pointer makes the panel auto-scroll when dragging
        // near a viewport edge.
        r.translate(-30,-30); // center rectangle
        scrollRectToVisible(r);

        // The following code finds the correct x and y where the dragged
        // component should be placed upon drop.
        Point dragLocation = dtde.getLocation();
        int xpos = getInsets().left; // default x pos
        int ypos = getInsets().top;  // default y pos
        JAlbumObject jao = closestComp = (JAlbumObject)getNearestComponent(dragLocation);
        if (jao!=null) {
            // The caret starts 2 px above the object. paintCaret makes it objectSize.height + 4
            // tall, so it overhangs by about 2 px at each end.
            ypos = jao.getY() - 2;
            int center = jao.getX() + jao.getWidth()/2;
            insertBefore = dragLocation.x < center;
            if (insertBefore) {
                // The caret sits midway in the gap. With hgap 32, it is 16 px left of the object.
                xpos = jao.getX() - explorerThumbsLayout.hgap/2;
            } else {
                xpos = jao.getX() + jao.getWidth() + explorerThumbsLayout.hgap/2;
            }
        }
        caretLocation = new Point(xpos, ypos);
        // The selected objects are the ones being dragged, so hovering over one of them means a
        // drop onto itself. Clearing closestComp here is what drop() later checks to reject it.
        if (jao!=null && jao.isSelected()) {
            // dragging onto itself, don't draw caret
            caretLocation = null;
            closestComp = null; // makes drop() reject the drop
        }
        repaint();
    }

    /**
     * Used for drop target
     */
    public void dropActionChanged (DropTargetDragEvent dtde) {
    }

    /**
     * Used for drop target
     */
    public void dragExit(DropTargetEvent dte) {
        caretLocation = null;
        repaint();
    }

    /**
     * Used for drop target
     */
    public void drop(DropTargetDropEvent dtde) {
        caretLocation = null;
        if (isValidDragDrop(dtde.getDropAction(), dtde.getCurrentDataFlavors())) {
            // A null closestComp in a non-empty panel only happens after hovering over a selected
            // object. In an empty panel it is null too, and the drop is allowed, inserting at
            // index 0.
            if (getComponentCount() > 0 && closestComp == null) {
                dtde.rejectDrop();
                return;
            }
            try {
                dtde.acceptDrop(dtde.getDropAction());
                if (dtde.isDataFlavorSupported(JAlbumObject.jAlbumObjectFlavor)) {
                    handleJAlbumObjectDrop(dtde);
                    // File drops are completed in handleFileDrop.
                    dtde.dropComplete(true);
                } else if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    if (handleFileDrop(dtde)) {
                        // A new project or skin took over, or the drop failed, so the folder
                        // ordering is left alone.
                        return;
                    }
                } else if (dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    if (handleFileDrop(dtde, true)) {
                        return;
                    }
                }
                // a drop gives the current folder a custom ordering
                context.currentFolder.setOrdering("custom");
                context.customOrderingAction.setSelected(true);
                context.handleDisablingOfOrderingMenus();
                fireStructureChanged(new StructureEvent(this));
            } catch (Exception exc) {
                exc.printStackTrace();
                dtde.dropComplete(false);
            }
        } else {
            dtde.rejectDrop();
        }
        validate();
        repaint();
    }

    /**
     * The selected objects are removed before findInsertIndex runs, so the index is computed on
     * the remaining children. closestComp is never selected here, because dragOver cleared it, so
     * it is still present. The moved objects keep their original relative order. For example, with
     * children A,B*,C,D* and a drop after C, the result is A,C,B,D.
     */
    private void handleJAlbumObjectDrop(DropTargetDropEvent dtde) {
        List objectsToMove = new ArrayList();
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; i++) {
            JAlbumObject jao = (JAlbumObject)comps[i];
            if (jao.isSelected()) {
                remove(jao);
                objectsToMove.add(jao);
            }
        }
        if (objectsToMove.size() > 0) {
            int insertIndex = findInsertIndex();
            Iterator it = objectsToMove.iterator();
            while (it.hasNext()) {
                add((JAlbumObject)it.next(), insertIndex++);
            }
        }
    }

    private boolean handleFileDrop(DropTargetDropEvent dtde) {
        try {
            List files = (List) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            dtde.dropComplete(true);
            return handleFileAdd(files);
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was added, so the drop fails and the ordering is left alone.
            dtde.dropComplete(false);
            return true;
        }
    }

    private boolean handleFileDrop(DropTargetDropEvent dtde, boolean isStringFlavor) {
        try {
            String urls = (String) dtde.getTransferable().getTransferData(DataFlavor.stringFlavor);
            List files = new LinkedList();
            // The text is split on whitespace, and each token must be a URL. One malformed token
            // throws, and none of the files are added. The path is URL-decoded, so "%20" becomes a
            // space.
            StringTokenizer tokens = new StringTokenizer(urls);
            while (tokens.hasMoreTokens()) {
                String urlString = tokens.nextToken();
                URL url = new URL(urlString);
                files.add(new File(URLDecoder.decode(url.getFile(), "UTF-8")));
            }
            dtde.dropComplete(true);
            return handleFileAdd(files);
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was added, so the drop fails and the ordering is left alone.
            dtde.dropComplete(false);
            return true;
        }
    }

    private List filterSupportedFiles(List files) {
        List supported = new LinkedList();
        for (Iterator it = files.iterator(); it.hasNext();) {
            File raw = (File)it.next();
            if (FileFilters.isFileSupported(raw) || FileFilters.hasIcon(raw)) {
                supported.add(raw);
            }
        }
        return supported;
    }

    /**
     *
     * @param files
     * The files to add to current folder.
     * @return
     * Return true if we need to break the current drag/drop operation, that is,
     * if a new project was created as a result of the drop operation.
     * Otherwise return false.
     */
    public boolean handleFileAdd(List files) {
        // Sometimes we must return, e.g. if a new project is created as a result of this drop.
        if (handleSpecialFileTypes(files)) {
            return true;
        }

        // With no project loaded, nothing is added here. Project creation is deferred, and true
        // tells drop() to skip completing the drop and changing the ordering.
        if (needsDelayedProcessing(files)) {
            return true;
        }

        // Filtering happens only after the project checks, so a dropped folder or .jap file
        // reaches createOrLoadProject unfiltered.
        files = filterSupportedFiles(files);

        // With no folder open, files go into the root folder.
        if (context.currentFolder == null) {
            context.currentFolder = context.rootFolder;
        }
        AlbumObjectFactory factory = new AlbumObjectFactory(JAlbum.mainFrame.getEngine());
        // The index is computed once and incremented per file, so the files appear in dropped
        // order at the drop point.
        int insertIndex = findInsertIndex();
        for (Iterator iter = files.iterator(); iter.hasNext();) {
            File target = (File)iter.next();
            LinkFile link = new LinkFile(context.currentFolder.getFile(), target.getName(), target);
            AlbumObject ao = factory.createInstance(link, context.currentFolder);
            JAlbumObject jao = new JAlbumObject(ao, this);
            context.prepareJAO(jao);
            add(jao, insertIndex++);
        }
        validate();

        context.currentFolder.invalidate();

        fireStructureChanged(new StructureEvent(this));
        return false;
    }

    /**
     * Only the first file's name is examined. A .jaskin file installs just that skin and ignores
     * the rest of the list. A .jap file passes the whole list on.
     */
    private boolean handleSpecialFileTypes(List files) {
        // An empty list is never special.
        if (files.size() > 0) {
            File file = (File)files.get(0);
            String fileName = file.getName();
            if (fileName.toLowerCase().endsWith(".jap")) {
                createOrLoadProject(files);
                return true;
            } else if (fileName.endsWith(".jaskin")) {
                new SkinManager().installSkin(file);
                return true;
            }
        }
        return false;
    }

    /**
     * For example, with children A,B,C, closestComp B and insertBefore false, the result is 2.
     */
    private int findInsertIndex() {
        // Find the index of the closest component and
        // choose to insert BEFORE or AFTER this component.
        // Without a closest component, insert at the end.
        int insertIndex = -1;
        Component[] comps = getComponents();
        for (int i = 0; i < comps.length; i++) {
            if (comps[i] == closestComp) {
                insertIndex = i;
                if (!insertBefore) {
                    insertIndex++;
                }
                break;
            }
        }
        // closestComp is null or no longer a child, so the object is appended.
        if (insertIndex < 0) {
            insertIndex = comps.length;
        }
        return insertIndex;
    }

    /** Check that there is at least one dataflavor that I can handle.
     * */
    private boolean isValidDragDrop(final int dropAction, final DataFlavor[] flavors)
    {
        for(int i = 0 ; i < flavors.length ; i++)
        {
            final DataFlavor dropFlavor = flavors[i];
            if (dropFlavor.equals(DataFlavor.javaFileListFlavor) ||
                dropFlavor.equals(JAlbumObject.jAlbumObjectFlavor) ||
                dropFlavor.equals(DataFlavor.stringFlavor)) {
                return true;
            }
        }
        return false;
    }

    // ===================== start DragGestureListener interface methods ==========================

    public void dragGestureRecognized(DragGestureEvent event) {
        // The dragged JAlbumObject itself is the transferable, and null uses the default drag
        // cursor.
        event.startDrag(null, (JAlbumObject)event.getComponent(), this);

    }

    // ===================== end DragGestureListener interface methods ===========================

    // ===================== start DragSourceListener interface methods ==========================

    public void dragDropEnd(DragSourceDropEvent dsde) {
    }

    public void dragEnter(DragSourceDragEvent dsde) {
    }

    public void dragExit(DragSourceEvent dse) {
    }

    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    // ===================== end DragSourceListener interface methods ============================

    // ========================== start StructureListener support methods ====================

    /**
     * Remove a structure listener from this explorer
     */
    public synchronized void removeStructureListener(StructureListener l) {
        if ((structureListeners != null) && structureListeners.contains(l)) {
            // Copy-on-write: a firing loop keeps iterating its own snapshot while listeners
            // change.
            Vector v = (Vector)structureListeners.clone();
            v.removeElement(l);
            structureListeners = v;
        }
    }

    /**
     * Add a structure listener to this explorer
     */
    public synchronized void addStructureListener(StructureListener l) {
        Vector v;
        if (structureListeners==null) {
            v = new Vector(2);
        } else {
            v = (Vector)structureListeners.clone();
        }
        // A duplicate is ignored, so a listener is notified at most once per event.
        if (!v.contains(l)) {
            v.addElement(l);
            structureListeners = v;
        }
    }

    /**
     * Fire an event to noififying all structure listeners.
     */
    protected void fireStructureChanged(StructureEvent e) {
        if (structureListeners != null) {
            // The reference and count are taken once without locking. This is safe against swaps
            // because the Vector is never mutated after publication.
            final Vector listeners = structureListeners;
            final int count = listeners.size();
            for (int i = 0; i < count; i++) {
                ((StructureListener)listeners.elementAt(i)).structureChanged(e);
            }
        }
    }

    // ========================== end StructureListener support methods ======================

    private boolean needsDelayedProcessing(final List files) {
        if (isProjectLoaded()) {
            return false;
        } else {
            // This runs after the current drop callback has returned, not inside it.
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    createOrLoadProject(files);
                }
            });
            return true;
        }
    }

    private void createOrLoadProject(List files) {
        // A single folder loads its jalbum-settings.jap if present, and otherwise starts a project
        // from that folder.
        if (files.size() == 1) {
            File file = (File) files.get(0);
            if (file.isDirectory()) {
                File projectFile = new File(file, "jalbum-settings.jap");
                if (projectFile.exists()) {
                    context.parent.loadProject(projectFile);
                } else {
                    context.parent.initProject(file);
                }
            } else {
                if (file.getName().toLowerCase().endsWith(".jap")) {
                    context.parent.loadProject(file);
                } else {
                    // A single non-project file gets the new-project dialog, as do several files.
                    showNewProjectDialog(filterSupportedFiles(files));
                }
            }
        } else {
            showNewProjectDialog(filterSupportedFiles(files));
        }
    }

    private void showNewProjectDialog(List files) {
        JNewProjectDialog newProjectDialog = new JNewProjectDialog(context.parent);
        String albumNameSuggestion = findAlbumNameSuggestion(files);
        newProjectDialog.setAlbumName(albumNameSuggestion);
        newProjectDialog.setFiles(files);
        context.parent.show(newProjectDialog);
    }

    private String findAlbumNameSuggestion(List files) {
        // This holds the common parent folder name. Differing parents give the default name, and
        // an empty list gives null.
        String parentNameForAllFiles = null;
        for (Iterator iter = files.iterator(); iter.hasNext();) {
            File file = (File) iter.next();
            String parentNameOfCurrentFile = file.getParentFile().getName();
            if (parentNameForAllFiles == null) {
                parentNameForAllFiles = parentNameOfCurrentFile;
            } else {
                if (!parentNameForAllFiles.equals(parentNameOfCurrentFile)) {
                    return Msg.getString("newproject.defaultName");
                }
            }
        }
        return parentNameForAllFiles;
    }
}
