import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.URL;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Runs caverot as its host does: in a displayable Frame, with a stub that hands it the cave's URL.
public class caverotTest
{
    // A draw along x at mid height, a pen move, then a draw up to the top; the extents are 100, 10
    // and 50, so the scale is 2.7 and the bounds' centre (50,5,25) lands at (150,150).
    static final String CAVE="0 0 5 25\n1 40 5 25\n0 60 5 25\n1 60 5 50\n-1 0 0 0\n-1 100 10 50\n";

    @Rule
    public TemporaryFolder dir=new TemporaryFolder();
    Frame frame=new Frame();

    @After
    public void close()
    {
	frame.dispose();
    }

    // Writes text gzipped as the cave, or no file at all for null, and starts caverot on it.
    caverot applet(String text) throws Exception
    {
	File file=new File(dir.getRoot(),"cave.gz");
	if(text!=null)
	    try(Writer w=new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file))))
	    {
		w.write(text);
	    }
	final String url=file.toURI().toString();
	caverot a=new caverot();
	a.setStub(new AppletStub()
	{
	    public boolean isActive() { return true; }
	    public URL getDocumentBase() { return null; }
	    public URL getCodeBase() { return null; }
	    public String getParameter(String name) { return name.equals("cave") ? url : null; }
	    public AppletContext getAppletContext() { return null; }
	    public void appletResize(int width,int height) { }
	});
	// Matches the 300 by 300 image the tests draw into, so the centre is (150,150).
	a.setSize(300,300);
	frame.add(a);
	// Creating the peers makes the frame and the applet displayable before init runs, as they are
	// under the host.
	frame.addNotify();
	a.init();
	return a;
    }

    static BufferedImage draw(caverot a,boolean update)
    {
	BufferedImage image=new BufferedImage(300,300,BufferedImage.TYPE_INT_RGB);
	if(update)
	    a.update(image.getGraphics());
	else
	    a.paint(image.getGraphics());
	return image;
    }

    static boolean white(BufferedImage image,int x,int y)
    {
	// getRGB returns the alpha byte too, so only the colour bits are compared.
	return (image.getRGB(x,y)&0xffffff)==0xffffff;
    }

    @Test
    public void loadsAndDrawsTheCaveFittedAndCentred() throws Exception
    {
	BufferedImage image=draw(applet(CAVE),false);
	// the first draw runs from x 0 to 40 at mid height: 150-135 to 150-27
	assertFalse(white(image,14,150));
	assertTrue(white(image,15,150));
	assertTrue(white(image,123,150));
	// the pen moves from x 40 to 60 without drawing
	assertFalse(white(image,124,150));
	assertFalse(white(image,150,150));
	// the second draw runs up from z 25 to 50 at x 60: 150+27, from 150 to 150-67
	assertTrue(white(image,177,150));
	assertTrue(white(image,177,83));
	assertFalse(white(image,177,82));
    }

    @Test
    public void updateTurnsTheCaveAboutTheVerticalAxis() throws Exception
    {
	caverot a=applet(CAVE);
	assertTrue(white(draw(a,false),15,150));
	// At 0.0005 rad per ms, 1100 ms turns the cave by 0.55 rad.
	Thread.sleep(1100);
	// at 0.0005 rad per ms the cave has turned by more than half a radian
	BufferedImage image=draw(a,true);
	assertFalse(white(image,15,150));
	assertFalse(white(image,177,120));
	// z stays, so the upward draw still crosses row 120, nearer the axis
	int x=151;
	while(x<177 && !white(image,x,120))
	    x++;
	assertTrue(x<177);
    }

    @Test
    public void startRepaintsUntilStop() throws Exception
    {
	caverot a=applet(CAVE);
	frame.setVisible(true);
	// Read before start, so any later value shows the thread has updated since loading.
	long loaded=a.last_update;
	a.start();
	Thread thread=a.animation_thread;
	Thread.sleep(500);
	assertTrue(thread.isAlive());
	assertTrue(a.last_update>loaded);
	a.stop();
	// The bounded wait fails the test instead of hanging it if the thread never ends.
	thread.join(1000);
	assertFalse(thread.isAlive());
	a.destroy();
    }

    @Test
    public void aCaveThatCantBeReadLeavesTheAppletEmpty() throws Exception
    {
	// no file at all, and a cave whose bound lines are missing
	for(String text : new String[] {null,"0 0 5 25\n1 40 5 25\n"})
	{
	    PrintStream err=System.err;
	    ByteArrayOutputStream out=new ByteArrayOutputStream();
	    // Autoflush makes the error text reach the buffer while init is still running.
	    System.setErr(new PrintStream(out,true));
	    caverot a;
	    try
	    {
		a=applet(text);
	    }
	    finally
	    {
		// Restored even if the applet throws, so later tests print to the real stream.
		System.setErr(err);
	    }
	    assertTrue(out.toString().contains("File input error"));
	    BufferedImage image=draw(a,false);
	    for(int x=0;x<300;x++)
		for(int y=0;y<300;y++)
		    assertEquals(0,image.getRGB(x,y)&0xffffff);
	    // Empties the frame so the next round's applet is its only child.
	    frame.removeAll();
	}
    }
}
