package com.evdemex.jComponents;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

/**
 * A {@link JSpinner} built from a {@link SpinnerModel}, with its increment/decrement buttons.
 */
public class FCOCSpinner extends JSpinner
{
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a spinner for the given model.
	 * @param Model The model of the spinner.
	 */
	public FCOCSpinner(SpinnerModel Model)
	{
		super(Model);
	}
}
