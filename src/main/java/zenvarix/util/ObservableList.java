/*
 * Wraps an ArrayList so that its add and remove methods tell observers after a change. Each
 * overridden mutator calls the ArrayList method first. When that call reports a change, it calls
 * the inner Observable's no-argument notifyObservers, so observers get a null argument and already
 * see the updated list. Observers register through observable().
 */
package zenvarix.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;

public class ObservableList<ELT> extends ArrayList<ELT>
{
	// tells its observers of every change: the list marks it changed before each notify
	Observable observable = new Observable() {
		@Override
		public void notifyObservers(Object arg) {
			// setChanged is protected, so only this subclass can call it, and without it
			// Observable skips notifying; the no-argument notifyObservers the list uses also lands
			// here with a null arg.
			setChanged();
			super.notifyObservers(arg);
		}
	};

	@Override
	public boolean add(ELT o)
	{
		boolean ok = super.add(o);
		if(ok)
			observable.notifyObservers();
		return ok;
	}

	@Override
	public void add(int index, ELT element)
	{
		super.add(index, element);
		observable.notifyObservers();
	}

	@Override
	public boolean addAll(Collection<? extends ELT> c)
	{
		boolean ok = super.addAll(c);
		if(ok)
			observable.notifyObservers();
		return ok;
	}

	@Override
	public boolean addAll(int index, Collection<? extends ELT> c)
	{
		boolean ok = super.addAll(index, c);
		if(ok)
			observable.notifyObservers();
		return ok;
	}

	@Override
	public boolean remove(Object o)
	{
		boolean ok = super.remove(o);
		if(ok)
			observable.notifyObservers();
		return ok;
	}

	@Override
	public ELT remove(int index)
	{
		ELT elt = super.remove(index);
		if(elt != null)
			observable.notifyObservers();
		return elt;
	}

	@Override
	public boolean removeAll(Collection<?> c)
	{
		boolean ok = super.removeAll(c);
		if(ok)
			observable.notifyObservers();
		return ok;
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex)
	{
		super.removeRange(fromIndex, toIndex);
		// Notifies even when fromIndex equals toIndex and nothing was removed.
		observable.notifyObservers();
	}

	@Override
	public boolean retainAll(Collection<?> c)
	{
		boolean ok = super.retainAll(c);
		if(ok)
			observable.notifyObservers();
		return ok;
	}


	public Observable observable() {
		return observable;
	}
}
