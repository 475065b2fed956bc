/*
 * Builds the filter settings screen of a skin: a warning label, a checkbox taken from the
 * SkinPanel passed in, and a tabbed pane with four tabs. The constructor gets each tab's content
 * from a private builder method. Each builder makes new panels on every call and fills them with
 * existing controls reached through ui, so the builders only arrange controls and keep no state.
 * The first tab combines four titled boxes. Each of the other three tabs stacks a thumbnail block
 * above a slide block whose rows mirror it. Placement comes from the RiverLayout constraint
 * strings given to each add call.
 */
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import se.dradedex.component.ControlPanel;
import se.dradedex.component.RiverLayout;

public class SkinFilterManagementSection extends SkinAbstractSection
{
    public SkinFilterManagementSection(SkinPanel skinPanel)
    {
        // The RiverLayout set here places the warning, the checkbox and the tab pane that the
        // constructor adds below. skinPanel is passed on to the superclass as well as used
        // directly further down.
        super(new RiverLayout(1, 1), skinPanel);
        JTabbedPane generalFilterTabs = new JTabbedPane();
        // general tab  
        JPanel generalFilterPanel = new JPanel(new RiverLayout(0, 0));
        // The label is created here but added only after the tabs are built. Its position on
        // screen follows from the add order, not from where it is created.
        JLabel warningLabel = new JLabel("Note: Use Rebuild All if these settings are changed between album generations.");
        // The four boxes go in this order: fixed shape, zoom, gray scale, logo. Zoom and gray
        // scale carry "left", so they follow the fixed-shape box. The logo box begins with "p", so
        // it starts a new row below the other three.
        generalFilterPanel.add("p vtop",getFixedShapeFilterPanel());
        generalFilterPanel.add("left",getZoomFilterPanel());
        generalFilterPanel.add("left hfill",getGrayScaleFilterPanel());
        generalFilterPanel.add("p vtop hfill",getLogoFilterPanel());
        // A Swing component can have only one parent, so each control from ui appears in exactly
        // one builder. Adding it to a second panel would take it out of the first.
        generalFilterTabs.addTab("General Filters",generalFilterPanel);
        // text filter tab
        generalFilterTabs.addTab("Text Filter",getTextFilterPanel());
        // shadow text filter tab
        generalFilterTabs.addTab("Shadow Text Filter",getShadowTextFilterPanel());
        // watermark text filter tab
        generalFilterTabs.addTab("Watermark Text Filter",getWatermarkTextFilterPanel());
        // The tooltip holds further guidance, so the label's visible text can stay one line.
        warningLabel.setToolTipText("For more information on filters, please refer to the Documentation and User Guide link on the About tab");
        add(warningLabel);
        // This checkbox comes from the panel passed to the constructor. It sits on its own line
        // under the warning.
        add("br",skinPanel.keepFiltersDefinedOutsideFMTabs); 
        // The tab pane is added last and is the only part given both "hfill" and "vfill". It sits
        // below the warning and the checkbox row.
        add("p vtop hfill vfill", generalFilterTabs);
    }

    /**
     * Four rows, each holding one control, because every add after the first uses "br". The rows
     * are thumbnail include, thumbnail prescale, slide include and slide prescale.
     */
    private ControlPanel getFixedShapeFilterPanel()
    { // fixed shaped filter panel
        // The two numeric arguments to createControlPanel differ between builders (0,0 here, 2,0
        // for zoom, 2,1 and 5,1 for the inner blocks). Keep the same pair when copying a builder
        // so its boxes match.
        ControlPanel filterPanel = createControlPanel("Fixed Shape/Size",0,0);
        filterPanel.add(ui.includeFixedShapeFilterOnThumbnails);
        filterPanel.add("br",ui.prescaleFixedShapeFilterOnThumbnails);
        filterPanel.add("br",ui.includeFixedShapeFilterOnSlides);
        filterPanel.add("br",ui.prescaleFixedShapeFilterOnSlides);
        
        return filterPanel;
        
    }

    /**
     * Only two real rows: the include checkboxes for thumbnails and for slides.
     */
    private ControlPanel getGrayScaleFilterPanel()
    { // gray scale filter panel
        ControlPanel filterPanel = createControlPanel("Gray Scale",0,0);
        filterPanel.add(ui.includeGrayScaleFilterOnThumbnails);
        filterPanel.add("br",ui.includeGrayScaleFilterOnSlides);
        
        // Three blank labels add three more rows so the box is taller than its two checkboxes
        // alone need. Each label holds a single space rather than empty text so that it takes up a
        // line of text height.
        filterPanel.add("br",new JLabel(" "));
        filterPanel.add("br",new JLabel(" "));
        filterPanel.add("br",new JLabel(" "));
        return filterPanel;
    }
        
    /**
     * Each image kind gets two rows. The first holds the include control, then after "tab" the
     * percent control and a "%" label. The second holds the prescale control. Thumbnails come
     * first, then slides, giving four rows in all.
     */
    private ControlPanel getZoomFilterPanel()
    { // Zoom In/Out filter panel
        ControlPanel filterPanel = createControlPanel("Zoom",2,0);
        filterPanel.add(ui.includeZoomFilterOnThumbnails);
        filterPanel.add("tab",ui.zoomFilterPercentOnThumbnails);
        // No constraint is given, so the unit label stays on the same row, right after the percent
        // control.
        filterPanel.add(new JLabel("%"));
        filterPanel.add("br",ui.prescaleZoomFilterOnThumbnails);
        filterPanel.add("br",ui.includeZoomFilterOnSlides);
        filterPanel.add("tab",ui.zoomFilterPercentOnSlides);
        filterPanel.add(new JLabel("%"));
        filterPanel.add("br",ui.prescaleZoomFilterOnSlides);
        return filterPanel;
    }
    
    /**
     * An outer titled box holds two untitled inner boxes with identical rows: thumbnails first,
     * then slides.
     */
    private ControlPanel getLogoFilterPanel()
    {// logo filter panel
        ControlPanel filterPanel = createControlPanel("Logo",0,0);
        ControlPanel thumbnailOptions = createControlPanel("",2,1);
        ControlPanel slideOptions = createControlPanel("",2,1);
        // Row one places the include control, then the prescale control after it with "left".
        // Every later row starts with "br" and a text label.
        thumbnailOptions.add(ui.includeLogoFilterOnThumbnails);
        thumbnailOptions.add("left",ui.prescaleLogoFilterOnThumbnails);
        thumbnailOptions.add("br",new JLabel("Logo Src"));
        // Only the source control gets "hfill" among the thumbnail logo controls, so it is the one
        // marked to widen.
        thumbnailOptions.add("tab hfill",ui.logoFilterSourceOnThumbnails);
        thumbnailOptions.add("br",new JLabel("Hor. Align"));
        thumbnailOptions.add("tab",ui.logoFilterHorizontalAlignOnThumbnails);
        // Vertical alignment shares the row with horizontal alignment. Each label and control pair
        // is separated by "tab". The offset row below follows the same pattern.
        thumbnailOptions.add("tab",new JLabel("Ver. Align"));
        thumbnailOptions.add("tab",ui.logoFilterVerticalAlignOnThumbnails);
        thumbnailOptions.add("br",new JLabel("Hor. Offset"));
        thumbnailOptions.add("tab",ui.logoFilterHorizontalOffsetOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Ver. Offset"));
        thumbnailOptions.add("tab",ui.logoFilterVerticalOffsetOnThumbnails);
        thumbnailOptions.add("br",new JLabel("Margin"));
        thumbnailOptions.add("tab",ui.logoFilterMarginOnThumbnails);
        // Same row order as the thumbnail block: include/prescale, Logo Src, alignments, offsets,
        // margin.
        slideOptions.add(ui.includeLogoFilterOnSlides);
        slideOptions.add("left",ui.prescaleLogoFilterOnSlides);
        slideOptions.add("br",new JLabel("Logo Src"));
        slideOptions.add("tab hfill",ui.logoFilterSourceOnSlides);
        slideOptions.add("br",new JLabel("Hor. Align"));
        slideOptions.add("tab",ui.logoFilterHorizontalAlignOnSlides);
        slideOptions.add("tab",new JLabel("Ver. Align"));
        slideOptions.add("tab",ui.logoFilterVerticalAlignOnSlides);
        slideOptions.add("br",new JLabel("Hor. Offset"));
        slideOptions.add("tab",ui.logoFilterHorizontalOffsetOnSlides);
        slideOptions.add("tab",new JLabel("Ver. Offset"));
        slideOptions.add("tab",ui.logoFilterVerticalOffsetOnSlides);
        slideOptions.add("br",new JLabel("Margin"));
        slideOptions.add("tab",ui.logoFilterMarginOnSlides);
        // The thumbnail box is added first with no constraint. The slide box follows with "hfill".
        filterPanel.add(thumbnailOptions);
        filterPanel.add("hfill",slideOptions);
        return filterPanel;
    }
    
    /**
     * The result is a plain JPanel, not a titled ControlPanel, because the tab title already names
     * it. It holds a thumbnail block above a slide block, each with five rows.
     */
    private JPanel getTextFilterPanel()
    {// text filter panel
        JPanel filterPanel = new JPanel(new RiverLayout(2,1));
        ControlPanel thumbnailOptions = createControlPanel("",5,1);
        ControlPanel slideOptions = createControlPanel("",5,1);

        // Row one: include control, then prescale control after "left". The next four rows are
        // text/color/margin, font face/style/size, alignments plus anti-alias, and offsets.
        thumbnailOptions.add(ui.includeTextFilterOnThumbnails);
        thumbnailOptions.add("left",ui.prescaleTextFilterOnThumbnails);
        thumbnailOptions.add("br",new JLabel("Text"));
        thumbnailOptions.add("tab",ui.textFilterTextOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Color"));
        thumbnailOptions.add("tab",ui.textFilterColorOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Margin"));
        thumbnailOptions.add("tab",ui.textFilterMarginOnThumbnails);

        thumbnailOptions.add("br",new JLabel("Font Face"));
        thumbnailOptions.add("tab",ui.textFilterFontFaceOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Font Style"));
        thumbnailOptions.add("tab",ui.textFilterFontStyleOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Font Size"));
        thumbnailOptions.add("tab",ui.textFilterFontSizeOnThumbnails);

        thumbnailOptions.add("br",new JLabel("Hor. Align"));
        thumbnailOptions.add("tab",ui.textFilterHorizontalAlignOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Ver. Align"));
        thumbnailOptions.add("tab",ui.textFilterVerticalAlignOnThumbnails);
        // The anti-alias control closes the alignment row and has no text label of its own.
        thumbnailOptions.add("tab",ui.textFilterAntiAliasOnThumbnails);

        thumbnailOptions.add("br",new JLabel("Hor. Offset"));
        thumbnailOptions.add("tab",ui.textFilterHorizontalOffsetOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Ver. Offset"));
        thumbnailOptions.add("tab",ui.textFilterVerticalOffsetOnThumbnails);

        // The slide rows are in the same order as the thumbnail rows above, control for control.
        slideOptions.add(ui.includeTextFilterOnSlides);
        slideOptions.add("left",ui.prescaleTextFilterOnSlides);
        slideOptions.add("br",new JLabel("Text"));
        slideOptions.add("tab",ui.textFilterTextOnSlides);
        slideOptions.add("tab",new JLabel("Color"));
        slideOptions.add("tab",ui.textFilterColorOnSlides);
        slideOptions.add("tab",new JLabel("Margin"));
        slideOptions.add("tab",ui.textFilterMarginOnSlides);
        
        slideOptions.add("br",new JLabel("Font Face"));
        slideOptions.add("tab",ui.textFilterFontFaceOnSlides);
        slideOptions.add("tab",new JLabel("Font Style"));
        slideOptions.add("tab",ui.textFilterFontStyleOnSlides);
        slideOptions.add("tab",new JLabel("Font Size"));
        slideOptions.add("tab",ui.textFilterFontSizeOnSlides);

        slideOptions.add("br",new JLabel("Hor. Align"));
        slideOptions.add("tab",ui.textFilterHorizontalAlignOnSlides);
        slideOptions.add("tab",new JLabel("Ver. Align"));
        slideOptions.add("tab",ui.textFilterVerticalAlignOnSlides);
        slideOptions.add("tab",ui.textFilterAntiAliasOnSlides);
        
        slideOptions.add("br",new JLabel("Hor. Offset"));
        slideOptions.add("tab",ui.textFilterHorizontalOffsetOnSlides);
        slideOptions.add("tab",new JLabel("Ver. Offset"));
        slideOptions.add("tab",ui.textFilterVerticalOffsetOnSlides);
        
        // "p vtop" starts the thumbnail block at the top of the tab. "br" puts the slide block on
        // the next row beneath it. Both carry "hfill".
        filterPanel.add("p vtop hfill",thumbnailOptions);
        filterPanel.add("br hfill",slideOptions);
        
        return filterPanel;
    }
    
    /**
     * Same layout as the text filter tab, with its own set of controls. It has a sixth row for
     * shadow color and shadow distance, and the color row is labelled "Text Color" to tell it
     * apart from the shadow color.
     */
    private JPanel getShadowTextFilterPanel()
    { // shadow text filter panel
        JPanel filterPanel = new JPanel(new RiverLayout(2,1));
        ControlPanel thumbnailOptions = createControlPanel("",5,1);
        ControlPanel slideOptions = createControlPanel("",5,1);

        thumbnailOptions.add(ui.includeShadowTextFilterOnThumbnails);
        thumbnailOptions.add("left",ui.prescaleShadowTextFilterOnThumbnails);
        thumbnailOptions.add("br",new JLabel("Text"));
        thumbnailOptions.add("tab",ui.shadowTextFilterTextOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Text Color"));
        thumbnailOptions.add("tab",ui.shadowTextFilterTextColorOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Margin"));
        thumbnailOptions.add("tab",ui.shadowTextFilterMarginOnThumbnails);

        thumbnailOptions.add("br",new JLabel("Font Face"));
        thumbnailOptions.add("tab",ui.shadowTextFilterFontFaceOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Font Style"));
        thumbnailOptions.add("tab",ui.shadowTextFilterFontStyleOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Font Size"));
        thumbnailOptions.add("tab",ui.shadowTextFilterFontSizeOnThumbnails);

        thumbnailOptions.add("br",new JLabel("Hor. Align"));
        thumbnailOptions.add("tab",ui.shadowTextFilterHorizontalAlignOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Ver. Align"));
        thumbnailOptions.add("tab",ui.shadowTextFilterVerticalAlignOnThumbnails);
        thumbnailOptions.add("tab",ui.shadowTextFilterAntiAliasOnThumbnails);

        thumbnailOptions.add("br",new JLabel("Hor. Offset"));
        thumbnailOptions.add("tab",ui.shadowTextFilterHorizontalOffsetOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Ver. Offset"));
        thumbnailOptions.add("tab",ui.shadowTextFilterVerticalOffsetOnThumbnails);        

        // The extra row is specific to this tab and is also repeated for slides further down.
        thumbnailOptions.add("br",new JLabel("Shadow Color"));
        thumbnailOptions.add("tab",ui.shadowTextFilterShadowColorOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Shadow Dist."));
        thumbnailOptions.add("tab",ui.shadowTextFilterShadowDistanceOnThumbnails);
        
        // The slide rows mirror the thumbnail rows above, including the shadow row at the end.
        slideOptions.add(ui.includeShadowTextFilterOnSlides);
        slideOptions.add("left",ui.prescaleShadowTextFilterOnSlides);
        slideOptions.add("br",new JLabel("Text"));
        slideOptions.add("tab",ui.shadowTextFilterTextOnSlides);
        slideOptions.add("tab",new JLabel("Text Color"));
        slideOptions.add("tab",ui.shadowTextFilterTextColorOnSlides);
        slideOptions.add("tab",new JLabel("Margin"));
        slideOptions.add("tab",ui.shadowTextFilterMarginOnSlides);
        
        slideOptions.add("br",new JLabel("Font Face"));
        slideOptions.add("tab",ui.shadowTextFilterFontFaceOnSlides);
        slideOptions.add("tab",new JLabel("Font Style"));
        slideOptions.add("tab",ui.shadowTextFilterFontStyleOnSlides);
        slideOptions.add("tab",new JLabel("Font Size"));
        slideOptions.add("tab",ui.shadowTextFilterFontSizeOnSlides);

        slideOptions.add("br",new JLabel("Hor. Align"));
        slideOptions.add("tab",ui.shadowTextFilterHorizontalAlignOnSlides);
        slideOptions.add("tab",new JLabel("Ver. Align"));
        slideOptions.add("tab",ui.shadowTextFilterVerticalAlignOnSlides);
        slideOptions.add("tab",ui.shadowTextFilterAntiAliasOnSlides);
        
        slideOptions.add("br",new JLabel("Hor. Offset"));
        slideOptions.add("tab",ui.shadowTextFilterHorizontalOffsetOnSlides);
        slideOptions.add("tab",new JLabel("Ver. Offset"));
        slideOptions.add("tab",ui.shadowTextFilterVerticalOffsetOnSlides);
        
        slideOptions.add("br",new JLabel("Shadow Color"));
        slideOptions.add("tab",ui.shadowTextFilterShadowColorOnSlides);
        slideOptions.add("tab",new JLabel("Shadow Dist."));
        slideOptions.add("tab",ui.shadowTextFilterShadowDistanceOnSlides);
        
        // Same placement as in the text filter tab: thumbnails at the top, slides on the row
        // below.
        filterPanel.add("p vtop hfill",thumbnailOptions);
        filterPanel.add("br hfill",slideOptions);
        
        return filterPanel;
    }    
    
    /**
     * Same five rows as the text filter tab, with its own controls, plus a sixth row for strength
     * as a percentage.
     */
    private JPanel getWatermarkTextFilterPanel()
    { // watermark filter panel
        JPanel filterPanel = new JPanel(new RiverLayout(2,1));
        ControlPanel thumbnailOptions = createControlPanel("",5,1);
        ControlPanel slideOptions = createControlPanel("",5,1);
        thumbnailOptions.add(ui.includeWatermarkTextFilterOnThumbnails);
        thumbnailOptions.add("left",ui.prescaleWatermarkTextFilterOnThumbnails);
        thumbnailOptions.add("br",new JLabel("Text"));
        thumbnailOptions.add("tab",ui.watermarkTextFilterTextOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Color"));
        thumbnailOptions.add("tab",ui.watermarkTextFilterColorOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Margin"));
        thumbnailOptions.add("tab",ui.watermarkTextFilterMarginOnThumbnails);
        thumbnailOptions.add("br",new JLabel("Font Face"));
        thumbnailOptions.add("tab",ui.watermarkTextFilterFontFaceOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Font Style"));
        thumbnailOptions.add("tab",ui.watermarkTextFilterFontStyleOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Font Size"));
        thumbnailOptions.add("tab",ui.watermarkTextFilterFontSizeOnThumbnails);
        thumbnailOptions.add("br",new JLabel("Hor. Align"));
        thumbnailOptions.add("tab",ui.watermarkTextFilterHorizontalAlignOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Ver. Align"));
        thumbnailOptions.add("tab",ui.watermarkTextFilterVerticalAlignOnThumbnails);
        thumbnailOptions.add("tab",ui.watermarkTextFilterAntiAliasOnThumbnails);
        thumbnailOptions.add("br",new JLabel("Hor. Offset"));
        thumbnailOptions.add("tab",ui.watermarkTextFilterHorizontalOffsetOnThumbnails);
        thumbnailOptions.add("tab",new JLabel("Ver. Offset"));
        thumbnailOptions.add("tab",ui.watermarkTextFilterVerticalOffsetOnThumbnails);
        // The strength row ends with a "%" label added without a constraint, so it stays next to
        // the strength control.
        thumbnailOptions.add("br",new JLabel("Strength"));
        thumbnailOptions.add("tab",ui.watermarkTextFilterStrengthPercentOnThumbnails);
        thumbnailOptions.add(new JLabel("%"));
       
        // The slide rows are in the same order as the thumbnail rows, including the strength row.
        slideOptions.add(ui.includeWatermarkTextFilterOnSlides);
        slideOptions.add("left",ui.prescaleWatermarkTextFilterOnSlides);
        slideOptions.add("br",new JLabel("Text"));
        slideOptions.add("tab",ui.watermarkTextFilterTextOnSlides);
        slideOptions.add("tab",new JLabel("Color"));
        slideOptions.add("tab",ui.watermarkTextFilterColorOnSlides);
        slideOptions.add("tab",new JLabel("Margin"));
        slideOptions.add("tab",ui.watermarkTextFilterMarginOnSlides);
        slideOptions.add("br",new JLabel("Font Face"));
        slideOptions.add("tab",ui.watermarkTextFilterFontFaceOnSlides);
        slideOptions.add("tab",new JLabel("Font Style"));
        slideOptions.add("tab",ui.watermarkTextFilterFontStyleOnSlides);
        slideOptions.add("tab",new JLabel("Font Size"));
        slideOptions.add("tab",ui.watermarkTextFilterFontSizeOnSlides);
        slideOptions.add("br",new JLabel("Hor. Align"));
        slideOptions.add("tab",ui.watermarkTextFilterHorizontalAlignOnSlides);
        slideOptions.add("tab",new JLabel("Ver. Align"));
        slideOptions.add("tab",ui.watermarkTextFilterVerticalAlignOnSlides);
        slideOptions.add("tab",ui.watermarkTextFilterAntiAliasOnSlides);
        slideOptions.add("br",new JLabel("Hor. Offset"));
        slideOptions.add("tab",ui.watermarkTextFilterHorizontalOffsetOnSlides);
        slideOptions.add("tab",new JLabel("Ver. Offset"));
        slideOptions.add("tab",ui.watermarkTextFilterVerticalOffsetOnSlides);
        slideOptions.add("br",new JLabel("Strength"));
        slideOptions.add("tab",ui.watermarkTextFilterStrengthPercentOnSlides);
        slideOptions.add(new JLabel("%"));
        
        // Same placement as the other text tabs: thumbnail block on top, slide block below.
        filterPanel.add("p vtop hfill",thumbnailOptions);
        filterPanel.add("br hfill",slideOptions);
        return filterPanel;
    }
}
