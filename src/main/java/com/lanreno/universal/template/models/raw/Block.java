/*
 * Holds one layout block's display settings as public fields, each with a plain getter and setter,
 * with separate size, margin, position and stack-order values for portrait and landscape. Its one
 * behavior is the natural ordering used when blocks are sorted: compareTo reads
 * portrait_stack_order and falls back to title, so landscape values and order play no part in it.
 * The accessors only read or write the public fields, so both routes see the same state, with no
 * validation or conversion.
 */
package com.lanreno.universal.template.models.raw;

import java.util.List;
import java.util.Objects;

public class Block implements Comparable<Block>
{
    /**
     * Set by the String constructor or set_id; nothing here requires it to be unique or non-null.
     */
    public String _id;
    public String ad;
    public String ad_item;
    public String ad_url;
    public String block_description;
    public String border_color;
    public String color;
    /**
     * Boxed numeric fields start as null, so code that unboxes them must handle a block where they
     * were never set.
     */
    public Double corner_radius;
    public Double description_size;
    public String image_landscape;
    public String image_portrait;
    public String label_position;
    public Double landscape_height;
    public String landscape_margin;
    public Double landscape_order;
    /**
     * Stored and exposed but not used by compareTo; sorting follows the portrait value only.
     */
    public Double landscape_stack_order;
    public Double landscape_width;
    public String list_style;
    /**
     * Not consulted by compareTo, so two blocks with different order values can still sort by
     * title.
     */
    public Integer order;
    public Double portrait_height;
    public String portrait_margin;
    /**
     * The sort key: lower values come first, and a null value sorts after every non-null one.
     */
    public Double portrait_stack_order;
    public Double portrait_width;
    /**
     * Primitive, so it is false on a new block rather than null, unlike the boxed fields.
     */
    public boolean show_description;
    public String style;
    public String text_color;
    public String title;
    public Double title_size;
    /**
     * Primitive, like show_description, so it defaults to false.
     */
    public boolean upcomingOnly;
    public String url;

    public Double border_width;
    /**
     * Position values, kept per orientation like the width, height and margin values.
     */
    public Double portrait_x;
    public Double portrait_y;
    public Double landscape_x;
    public Double landscape_y;
    public Double updated;
	/**
	 * No copy is made on get or set, so the caller and the block share one list.
	 */
	public List<String> categories;

    /**
     * Holds a CustomScreen reference as given; this class never reads it.
     */
    public CustomScreen customScreen;

    public String get_id()
    {
        return _id;
    }

    public void set_id(String _id)
    {
        this._id = _id;
    }

    public String getAd()
    {
        return ad;
    }

    public void setAd(String ad)
    {
        this.ad = ad;
    }

    public String getAd_item()
    {
        return ad_item;
    }

    public void setAd_item(String ad_item)
    {
        this.ad_item = ad_item;
    }

    public String getAd_url()
    {
        return ad_url;
    }

    public void setAd_url(String ad_url)
    {
        this.ad_url = ad_url;
    }

    public String getBlock_description()
    {
        return block_description;
    }

    public void setBlock_description(String block_description)
    {
        this.block_description = block_description;
    }

    public String getBorder_color()
    {
        return border_color;
    }

    public void setBorder_color(String border_color)
    {
        this.border_color = border_color;
    }

    public String getColor()
    {
        return color;
    }

    public void setColor(String color)
    {
        this.color = color;
    }

    public Double getCorner_radius()
    {
        return corner_radius;
    }

    public void setCorner_radius(Double corner_radius)
    {
        this.corner_radius = corner_radius;
    }

    public Double getDescription_size()
    {
        return description_size;
    }

    public void setDescription_size(Double description_size)
    {
        this.description_size = description_size;
    }

    public String getImage_landscape()
    {
        return image_landscape;
    }

    public void setImage_landscape(String image_landscape)
    {
        this.image_landscape = image_landscape;
    }

    public String getImage_portrait()
    {
        return image_portrait;
    }

    public void setImage_portrait(String image_portrait)
    {
        this.image_portrait = image_portrait;
    }

    public String getLabel_position()
    {
        return label_position;
    }

    public void setLabel_position(String label_position)
    {
        this.label_position = label_position;
    }

    public Double getLandscape_width()
    {
        return landscape_width;
    }

    public void setLandscape_width(Double landscape_width)
    {
        this.landscape_width = landscape_width;
    }

    public Double getLandscape_height()
    {
        return landscape_height;
    }

    public void setLandscape_height(Double landscape_height)
    {
        this.landscape_height = landscape_height;
    }

    public String getLandscape_margin()
    {
        return landscape_margin;
    }

    public void setLandscape_margin(String landscape_margin)
    {
        this.landscape_margin = landscape_margin;
    }

    public Double getLandscape_order()
    {
        return landscape_order;
    }

    public void setLandscape_order(Double landscape_order)
    {
        this.landscape_order = landscape_order;
    }

    public String getList_style()
    {
        return list_style;
    }

    public void setList_style(String list_style)
    {
        this.list_style = list_style;
    }

    /**
     * May return null; assigning it to an int unboxes it and throws in that case.
     */
    public Integer getOrder()
    {
        return order;
    }

    public void setOrder(Integer order)
    {
        this.order = order;
    }

    public Double getPortrait_width()
    {
        return portrait_width;
    }

    public void setPortrait_width(Double portrait_width)
    {
        this.portrait_width = portrait_width;
    }

    public Double getPortrait_height()
    {
        return portrait_height;
    }

    public void setPortrait_height(Double portrait_height)
    {
        this.portrait_height = portrait_height;
    }

    public String getPortrait_margin()
    {
        return portrait_margin;
    }

    public void setPortrait_margin(String portrait_margin)
    {
        this.portrait_margin = portrait_margin;
    }

    public boolean isShow_description()
    {
        return show_description;
    }

    public void setShow_description(boolean show_description)
    {
        this.show_description = show_description;
    }

    public String getStyle()
    {
        return style;
    }

    public void setStyle(String style)
    {
        this.style = style;
    }

    public String getText_color()
    {
        return text_color;
    }

    public void setText_color(String text_color)
    {
        this.text_color = text_color;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public Double getTitle_size()
    {
        return title_size;
    }

    public void setTitle_size(Double title_size)
    {
        this.title_size = title_size;
    }

    public boolean isUpcomingOnly()
    {
        return upcomingOnly;
    }

    public void setUpcomingOnly(boolean upcomingOnly)
    {
        this.upcomingOnly = upcomingOnly;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public Double getBorder_width()
    {
        return border_width;
    }

    public void setBorder_width(Double border_width)
    {
        this.border_width = border_width;
    }

    public Double getPortrait_x()
    {
        return portrait_x;
    }

    public void setPortrait_x(Double portrait_x)
    {
        this.portrait_x = portrait_x;
    }

    public Double getPortrait_y()
    {
        return portrait_y;
    }

    public void setPortrait_y(Double portrait_y)
    {
        this.portrait_y = portrait_y;
    }

    public Double getPortrait_stack_order()
    {
        return portrait_stack_order;
    }

    /**
     * Changing this while the block sits in a sorted structure such as a TreeSet leaves that
     * structure's order out of date, because compareTo reads it directly.
     */
    public void setPortrait_stack_order(Double portrait_stack_order)
    {
        this.portrait_stack_order = portrait_stack_order;
    }

    public Double getLandscape_x()
    {
        return landscape_x;
    }

    public void setLandscape_x(Double landscape_x)
    {
        this.landscape_x = landscape_x;
    }

    public Double getLandscape_y()
    {
        return landscape_y;
    }

    public void setLandscape_y(Double landscape_y)
    {
        this.landscape_y = landscape_y;
    }

    public Double getLandscape_stack_order()
    {
        return landscape_stack_order;
    }

    public void setLandscape_stack_order(Double landscape_stack_order)
    {
        this.landscape_stack_order = landscape_stack_order;
    }

    public Double getUpdated()
    {
        return updated;
    }

    public void setUpdated(Double updated)
    {
        this.updated = updated;
    }

    public CustomScreen getCustomScreen()
    {
        return customScreen;
    }

    public void setCustomScreen(CustomScreen customScreen)
    {
        this.customScreen = customScreen;
    }

	public List<String> getCategories()
	{
		return categories;
	}

	public void setCategories(List<String> categories)
	{
		this.categories = categories;
	}

    /**
     * Leaves every boxed and reference field null and both booleans false.
     */
    public Block()
    {
    }

    /**
     * Sets only _id; title stays null, so compareTo on this block throws when it reaches the title
     * fallback.
     */
    public Block(String id)
    {
        this._id = id;
    }

    /**
     * Orders by portrait_stack_order, blocks without one last. Equal orders, including both null,
     * fall back to title, which must be non-null on this block.
     */
    @Override
    public int compareTo(Block another)
    {
        // Objects.equals compares boxed values, so 3.0 and 3.0 count as equal, and so do two
        // nulls.
        if (Objects.equals(portrait_stack_order, another.portrait_stack_order))
        {
            // String.compareTo is case-sensitive and goes by character code, so "Zebra" sorts
            // before "apple".
            return title.compareTo(another.title);
        }
        else if (portrait_stack_order == null || another.portrait_stack_order == null)
        {
            // E.g. this null and the other 4.0 gives 1, placing this block after the other;
            // swapping them gives -1.
            return portrait_stack_order == null ? 1 : -1;
        }
        else
        {
            // E.g. 2.0 against 5.0 gives a negative result, so the 2.0 block comes first; -0.0
            // against 0.0 also gives negative, because equals treats them as different.
            return Double.compare(portrait_stack_order, another.portrait_stack_order);
        }
    }
}
