/*
 * An abstract prompt that pairs a question text widget with a one-column answer list, adds both to
 * the MultiWidget container in that order and gives the list focus. setQuestion updates the
 * displayed and stored question, and setAnswers rebuilds the list using each answer string as its
 * own row identifier, so GetSelectedAnswer returns the chosen answer text.
 */
package com.welvavex.mobile.ui.widgets;

import com.welvavex.mobile.ui.ApplicationContainer;
import com.welvavex.mobile.ui.ListWidget;

public abstract class MultiAnswerPromptWidget extends MultiWidget
{
	protected boolean active = false;
	protected ApplicationContainer canvas;
	protected String question, title;
	protected String[] answers;

	protected SimpleTextWidget questionWidget;
	protected ListWidget answerWidget;

	public MultiAnswerPromptWidget(ApplicationContainer canvas)
	{
		this.canvas = canvas;

		questionWidget = new SimpleTextWidget("");

		answerWidget = new ListWidget(canvas, 1, false);
		addWidget(questionWidget);
		addWidget(answerWidget);
		
		this.setFocusedWidget(answerWidget);
	}

	public void setQuestion(String question)
	{
		questionWidget.setText(question);
		this.question = question;
	}

	public void setAnswers(String[] answers)
	{
		this.answers = answers;
		// The list is cleared before the null check, so passing null leaves it empty.
		answerWidget.removeAll();
		if(answers == null)
		{
			return;
		}
		for(int i=0;i<answers.length;i++)
		{
			answerWidget.append(new Object[] { answers[i] }, answers[i]);
		}
	}
	/**
	 * Return the selected answer at this widget
	 * @return the selected answer
	 */
	public String GetSelectedAnswer()
	{
		// Works because setAnswers stores each answer string as its row identifier.
		return (String) answerWidget.getSelectedIdentifier();
	}
}
