package com.seldalio.verbs;

/**
 * Envelope verb that JsonReqRespHandler sends in place of the verb it is given. It keeps the
 * wrapped verb's name, so the request goes to that verb's endpoint, and hands on the wrapped
 * verb's request unchanged.
 */
public class Wrapper extends Verb
{
	private final Verb verb;

	public Wrapper(Verb verb)
	{
		super(verb.verbName());
		this.verb = verb;
	}

	public String request()
	{
		return verb.request();
	}

	/**
	 * Parsing is left to the wrapped verb, so callers get that verb's result type.
	 */
	public Object response(String _resp)
	{
		return verb.response(_resp);
	}
}
