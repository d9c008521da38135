package jp.dalrivex.gttime;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Dialog that runs one task in the background behind an indeterminate progress bar.
 * <p>
 * Usage: {@link #submit(Callable)} the task, call {@code setVisible(true)} (a modal dialog blocks
 * until the task ends or is cancelled), then read the result from the returned future. The
 * future is always a {@link FutureTask}. The Cancel button and the window close box cancel the
 * task, so {@code get()} then throws CancellationException.
 * </p>
 * @param <T> result type of the task
 */
public class T2MapProgressBarDialog<T> extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Guards {@link #done}. */
	private final Object lock = new Object();

	/** True once the task has ended (normally, by an exception or by cancel). */
	private boolean done = false;

	/** The running task. */
	private FutureTask<T> task = null;

	/**
	 * Constructor.
	 * @param owner owner frame (may be null)
	 * @param modal whether the dialog is modal
	 * @param title title of the dialog
	 * @param message message shown above the progress bar
	 */
	public T2MapProgressBarDialog(Frame owner, boolean modal, String title, String message) {
		super(owner, title, modal);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel(message), BorderLayout.NORTH);

		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		panel.add(progressBar, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText", T2Map.LOCALE));
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		buttons.add(cancel);
		panel.add(buttons, BorderLayout.SOUTH);

		getContentPane().add(panel);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}

			@Override
			public void windowOpened(WindowEvent e) {
				// The task may have ended while the dialog was being shown.
				if (isDone()) {
					close();
				}
			}
		});

		pack();
		Dimension size = getSize();
		if (size.width < 360) {
			setSize(360, size.height);
		}
		setLocationRelativeTo(owner);
	}

	/**
	 * Starts the task on a background thread. When it ends, the dialog closes itself.
	 * @param callable the task
	 * @return the future of the task (a {@link FutureTask})
	 */
	public Future<T> submit(Callable<T> callable) {
		task = new FutureTask<T>(callable) {
			@Override
			protected void done() {
				synchronized (lock) {
					T2MapProgressBarDialog.this.done = true;
				}
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						close();
					}
				});
			}
		};
		Thread thread = new Thread(task, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
		return task;
	}

	/**
	 * Shows the dialog unless the task has already ended; hides it otherwise.
	 */
	@Override
	public void setVisible(boolean visible) {
		if (visible && isDone()) {
			return;
		}
		super.setVisible(visible);
	}

	private boolean isDone() {
		synchronized (lock) {
			return done;
		}
	}

	/** Cancels the task; its end closes the dialog. Without a task the dialog just closes. */
	private void cancel() {
		if (task != null) {
			task.cancel(true);
		} else {
			close();
		}
	}

	private void close() {
		super.setVisible(false);
		dispose();
	}
}
