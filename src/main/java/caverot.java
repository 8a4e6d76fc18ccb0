/*
 * An applet that reads a gzip-compressed text file from the URL in its "cave" parameter and
 * animates it as a wireframe spinning about the vertical axis. init reads the stream twice: first
 * to count point lines up to the first negative command, then to fill the commands and coords
 * arrays. A background thread requests a repaint every 20 ms. update advances the angle by elapsed
 * time and calls paint, which projects the points into the shared off-screen image and copies it
 * to the screen.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

public class caverot extends Applet implements Runnable
{

    private int[] commands;
    private float[] coords;
    private int numpoints;
    private int maxx, maxy, maxz;
    private int minx, miny, minz;
    private float scale;
    private float angle;
    long timer;
    Image backbuffer;
    boolean drawing;
    long last_update;
    Graphics g2;
    volatile Thread animation_thread;


    public void init()
    {
	angle=0;

	String inputpath=getParameter("cave");
	System.err.println(inputpath);
	try
	{
	    last_update = System.currentTimeMillis();
	    URL drawurl= new URL(inputpath);
	    BufferedReader dis = new BufferedReader(new InputStreamReader(new GZIPInputStream(drawurl.openStream())));
	    String inputline;

	    System.err.println(inputpath);
	    numpoints=0;
	    StringTokenizer s;
	    while (true)
	    {
		inputline = dis.readLine();
		s= new StringTokenizer(inputline);

		// Each line starts with a command followed by x y z, and a negative command ends the point
		// list; s stays in scope so the bounds on that line can be read after the loop.
		int command=Integer.parseInt(s.nextToken());
		if(command<0)
		    break;
		numpoints++;
	    }

	    // the first line with a negative command carries the minimum bounds, the next one the maximum
	    minx=Integer.parseInt(s.nextToken());
	    miny=Integer.parseInt(s.nextToken());
	    minz=Integer.parseInt(s.nextToken());

	    inputline=dis.readLine();
	    StringTokenizer s2= new StringTokenizer(inputline);
	    // Skips the command token of the line that holds the maximum bounds.
	    Integer.parseInt(s2.nextToken());
	    maxx=Integer.parseInt(s2.nextToken());
	    maxy=Integer.parseInt(s2.nextToken());
	    maxz=Integer.parseInt(s2.nextToken());
	    dis.close();

	    commands=new int[numpoints];
	    coords=new float[numpoints*3];

	    // The stream is reopened because the first pass consumed it.
	    dis = new BufferedReader(new InputStreamReader(new GZIPInputStream(drawurl.openStream())));

	    numpoints=0;
	    while (true)
	    {
		inputline = dis.readLine();
		StringTokenizer s3= new StringTokenizer(inputline);

		int command=Integer.parseInt(s3.nextToken());
		if(command<0)
		    break;
		commands[numpoints]=command;
		coords[3*numpoints+0]=Integer.parseInt(s3.nextToken());
		coords[3*numpoints+1]=Integer.parseInt(s3.nextToken());
		coords[3*numpoints+2]=Integer.parseInt(s3.nextToken());
		numpoints++;
	    }
	    dis.close();

	    System.err.print(numpoints);
	    System.err.println("");
	    dis.close();
	}
	catch(Exception e)
	{
	    System.err.println("File input error");
	    // On any read or parse failure paint draws nothing, since it loops over numpoints.
	    numpoints=0;
	}

	// Fits the largest extent to 270 pixels; for example, extents of 540, 100 and 50 give a scale
	// of 0.5.
	scale=270.0f/Math.max(Math.max((maxx-minx),(maxy-miny)),(maxz-minz));
	backbuffer=createImage(getSize().width,getSize().height);
	g2=backbuffer.getGraphics();
    }	

    public void run() 
    {
	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	long startTime = System.currentTimeMillis(); 
	Thread currentThread = Thread.currentThread();
	
	while (currentThread == animation_thread) 
	{
	    // No repaint is requested while paint is running.
	    if(drawing==false)
	    {
		repaint();
		try
		{
		    // Sleeps to a fixed 20 ms schedule counted from startTime, so a late frame is followed
		    // by a shorter sleep.
		    startTime += 20;
		    Thread.sleep(Math.max(0, startTime - System.currentTimeMillis()));
		}
		catch (InterruptedException e)
		{
		    break;
		}
	    }  
	}
    }

    public void start ()
    {
	animation_thread = new Thread (this);
	animation_thread.start ();
    }

    public void stop()
    {
	if (animation_thread != null) 
	{
	    // Clearing the field fails run's loop check, which ends the thread.
	    animation_thread = null;
	}
    }

    public void destroy()
    {
	if(g2!=null)
	    g2.dispose();
    }

    public void paint(Graphics g)
    {
	
	drawing=true;

	g2.dispose();
	g2=backbuffer.getGraphics();
	g2.fillRect(0,0,getSize().width,getSize().height);

	g2.setColor(Color.white);
	int x=0;
	int y=0;
	int x2=0;
	int y2=0;
	// Command 1 draws from the previous projected point to this one, and any other command only
	// moves the pen there; the origin sits at (150,150) and y is flipped so that higher z appears
	// higher.
	for(int i=0;i<numpoints;i++)
	{
	   if(commands[i]==1){
		x2=x;
		y2=y;
		// Centres on the bounding-box midpoint and rotates x and y by angle; z becomes screen
		// height.
		x=(int)(scale*(Math.cos(angle)*(coords[3*i]-0.5f*(maxx+minx))+Math.sin(angle)*(coords[3*i+1]-0.5f*(maxy+miny))));
		y=(int)(scale*(coords[3*i+2]-0.5f*(maxz+minz)));
		g2.drawLine(150+x2,150-y2,150+x,150-y);
	    }
	   else
	    {
		x=(int)(scale*(Math.cos(angle)*(coords[3*i]-0.5f*(maxx+minx))+Math.sin(angle)*(coords[3*i+1]-0.5f*(maxy+miny))));
		y=(int)(scale*(coords[3*i+2]-0.5f*(maxz+minz)));
	    }
	}

	g.drawImage(backbuffer,0,0,this);
	drawing=false;
    
    }

    /**
     * Overriding update skips the default background clear before paint.
     */
    public void update(Graphics g)
    {
	long time = System.currentTimeMillis();
	// Wraps the angle once it passes 2π, then adds 0.0005 rad per millisecond, which is 0.5 rad
	// per second.
	if(angle>2*Math.PI)
	    angle-=2*(float)Math.PI;
	angle+=(float)(0.0005*(time-last_update));
	paint(g);
	last_update = time;

    }

    public caverot()
    {
        setup();
    }
    private void setup()
    {
    }
}
