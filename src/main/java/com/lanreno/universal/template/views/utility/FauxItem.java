/*
 * An empty Item subclass that adds no fields or behavior of its own.
 */
package com.lanreno.universal.template.views.utility;

import com.lanreno.universal.template.models.raw.Item;

public class FauxItem extends Item {
	
}
