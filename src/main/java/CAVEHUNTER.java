/*
 * A side-scrolling cave flyer built on Processing and Minim: a ship steered by Unimotion sensor
 * readings flies through randomly joined cave sections, dodging obstacles and collecting points.
 * draw() shows the start screen until a coded key release sets play and calls reset(), which must
 * run before any game object is touched, since ship, start and the others stay null until then.
 * After that, each frame moves the start corridor, spawns and scrolls sections, obstacles and
 * points, moves the ship and draws the score. The shared collision counter drives the state: 0 is
 * alive, 1 to 4 are explosion frames counted by Ship, and 5 or more freezes the scene behind the
 * game-over screen.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;

import sms.Unimotion;

public class CAVEHUNTER extends PApplet {

///// GLOBAL VARIABLES
//// settings
  // section
  int sectionNum = 20;  // how many sections can be on screen
  /**
   * Number of filled slots in caveSections, capped at sectionNum; update loops walk only these
   * slots.
   */
  int sectionCount;
  /**
   * Slot that the next new section is written to; it wraps to 0, so the oldest section is
   * overwritten.
   */
  int sectionIndex;       //current section
  /**
   * Slot of the newest section, whose scroll offset decides when the next one is spawned.
   */
  int prevSectionIndex;

  // obstacle
  int obstacleNum = 10;  // how many obstacles can be on screen
  int obstacleCount;
  int obstacleIndex;

  // points
  int pointNum = 10;  // how many points can be on screen
  int pointCount;
  int pointIndex;

  // crash
  int collision = 0;

  // game
  int score = 0;
  boolean play = false;
  /**
   * Set by GameOver once drawn; it stops the score ticking and lets RIGHT restart the round.
   */
  boolean go = false;

//// OBJEKT INSTANTIATIONS
  // speed
  float generalSpeed = 5;

  // cave
  CaveSection[] caveSections = new CaveSection[sectionNum];
  /**
   * Obstacles and points use the same ring-buffer scheme as the sections, with their own index and
   * count.
   */
  Obstacle01[] obstacles01 = new Obstacle01[obstacleNum];
  Point[] points = new Point[pointNum];

  // ship
  Ship ship;

  // game
  Score gameScore;
  Start start;
  GameOver gameOver;
  StartScreen startScreen;

//// VARIABLES - needed?
  // cave
  float anschlussX;
  /**
   * Right end of the newest section, where the next one attaches: an x threshold plus top and
   * bottom wall y.
   */
  float anschlussYo;
  float anschlussYu;
  int sectionId;

  // sound
  Minim minim;
  AudioPlayer gameSound;
  AudioPlayer introSound;
  AudioPlayer boom;
  AudioPlayer kasching;

///// SETUP

public void setup() {
  //// settings
  size(800,450);
  background(0);
  smooth();
  frameRate(30);

  //// elements
  startScreen = new StartScreen();

  //// sound
  minim = new Minim(this);
  introSound = minim.loadFile("introSound.mp3", 512);
  introSound.play();
}

///// DRAW
public void draw() {
  background(0); // needed?

  // Game objects are used only after play is set, because reset() creates them.
  if (!play) {
    startScreen.update();
  }
  else {
    start.update();
    generateCave();
    ship.update();
    gameScore.update();

    // One point every third frame, about 10 per second at 30 fps, until game over.
    if (frameCount % 3 == 0 && go == false) { // add score
      score++;
    }

    // collision climbs from 1 to 5 during the explosion frames counted in Ship.zeichnen.
    if (collision>=5) { // game over, if there was a collision
      gameOver.update();
    }
  }
}

///// KEY
////keyRelased - button is released
public void keyReleased() {
  // Only coded keys count; before play any coded key starts a round, after game over only RIGHT
  // restarts, and during play nothing happens.
  if (key == CODED) {
    if (go && keyCode == RIGHT) {
      reset();
    }
    else if (play == false) {
      play = true;
      reset();
      introSound.close();
    }
  }
}

///// CALLS

//// general
/**
  calls stuff & triggers generating cave
*/
  public void generateCave() {
    // The newest section has x1 = width and pos drops 5 per frame; with x2 = 920 the threshold is
    // 915, reached at pos = -115, so the new section starts where the previous one ends.
    if (abs(caveSections[(prevSectionIndex)].pos)+width >= anschlussX) { // time for a new section?
      caveSections[sectionIndex] = new CaveSection(width,anschlussYo,anschlussYu,sectionId);
      generateObstacle(anschlussYo,anschlussYu);
      generatePoint(anschlussYo,anschlussYu);

      // Subtracting one frame's scroll makes consecutive sections overlap by 5 px, so no gap shows
      // between quads.
      anschlussX = caveSections[sectionIndex].x2 - generalSpeed;

      anschlussYo = caveSections[sectionIndex].yo2;
      anschlussYu = caveSections[sectionIndex].yu2;
      sectionId++;

      if (sectionCount < sectionNum) {  // increase count?
        sectionCount++;
      }

      prevSectionIndex = sectionIndex;
      sectionIndex++;

      if (sectionIndex >= sectionNum) {  // reset index?
        sectionIndex = 0;
      }
    }

    // collision is only raised from 0, so further wall hits do not restart the explosion.
    for (int i = 0; i < sectionCount; i++) { // update sections, check for wall collision
      caveSections[i].update();
      if (caveSections[i].hitTest() == true && collision == 0) {
        collision = 1;
      }
    }

    for (int i = 0; i < obstacleCount; i++) { // update obstacles
      obstacles01[i].update();
    }

    for (int i = 0; i < pointCount; i++) { // update points
      points[i].update();
    }
  }



//// obstacles
/**
  creates 'obstacles01'
*/
  public void generateObstacle(float yo, float yu) {
    float random = random(10);
    // About half the joints get an obstacle, and only where the gap is taller than the ship plus
    // 10 px.
    if (yu-yo > (ship.sizeY+10) && random > 5) {
      // The obstacle orbits inside the gap at the joint, with the gap height as its diameter.
      obstacles01[obstacleIndex] = new Obstacle01(width,yo,yu-yo); // create object
      obstacleIndex++;  // increase index

      if (obstacleIndex>=obstacleNum) {  // reset index?
        obstacleIndex = 0;
      }

      if (obstacleCount < obstacleNum) {  // increase count?
        obstacleCount++;
      }

    }
  }

//// points
/**
  creates 'points'
*/
  public void generatePoint(float yo, float yu) {
    float random = random(10);
    if (random > 5) {
      points[pointIndex] = new Point(width,yo,yu-yo); // create object
      pointIndex++;  // increase index

      if (pointIndex>=obstacleNum) {  // reset index?
        pointIndex = 0;
      }

      if (pointCount < obstacleNum) {  // increase count?
        pointCount++;
      }

    }
  }


//// basics
/**
  calculates angle between line through 2 points & line from the second point to a point (as cosine)
*/
  public float winkelBerechnung(float x1, float y1, float x2, float y2, float px, float py) {
    // p1 points from (x2,y2) back to (x1,y1); rotating it gives a perpendicular placed at (x2,y2),
    // and the result is the cosine between that perpendicular and the vector to (px,py), whose
    // sign tells which side of the line the point lies on. With (0,0), (10,0) and P = (5,5) the
    // result is -50 / (10·7.07) ≈ -0.71.
    PVector p1 = new PVector(x1-x2,y1-y2);
    PVector p2 = new PVector((-1)*p1.y,p1.x);
    p2 = new PVector(x2+p2.x,y2+p2.y);
    return ((p2.x-x2)*(px-x2)+(p2.y-y2)*(py-y2))/(dist(x2,y2,p2.x,p2.y)*dist(x2,y2,px,py));
  }

  public void explode(float px, float py) {
    float r = 0;

    fill(255,0,0);
    noStroke();
    beginShape();

    // Twelve vertices about 30° apart alternate between outer radius 40–50 and inner radius 10–20,
    // drawing a jagged star that is re-randomised every frame.
    for(int i=0;i<12;i++) {
      if(i%2 == 0) { r = random(40,50); } else { r = random(10,20); }
      vertex(px+cos(radians(i*random(28,32)))*r, py+sin(radians(i*random(28,32)))*r);
    }

    endShape(CLOSE);

    // Sound is handled only on the first explosion frame: reloading restarts the boom and the
    // background loop is stopped.
    if (collision == 1) {
      boom.close();
      boom = minim.loadFile("explode.mp3", 512);
      boom.play();
      gameSound.close();
    }
  }

//// reset
/**
  resets key variables, creates/declares objects
*/
  public void reset() {
    // reset vars
      score = 0;
      collision = 0;
      go = false;
      obstacleCount = 0;
      obstacleIndex = 0;
      pointCount = 0;
      pointIndex = 0;
      sectionId = 0;
      sectionCount = 0;
      sectionIndex = 0;
      prevSectionIndex = 0;

      // The first section starts at the right edge with a 60 px gap centred vertically, matching
      // the 60 px Start corridor.
      anschlussX = width;
      anschlussYo = height/2 - 30;
      anschlussYu = height/2 + 30;

    // create objects
      int smsArray[] = Unimotion.getSMSArray();
      ship = new Ship(smsArray);
      gameScore = new Score();
      start = new Start();
      gameOver = new GameOver();

      // Seeding slot 0 gives generateCave a previous section to measure against (prevSectionIndex
      // is 0).
      caveSections[sectionIndex] = new CaveSection(anschlussX, anschlussYo, anschlussYu, sectionId);

      anschlussX = caveSections[sectionIndex].x2 - generalSpeed;
      anschlussYo = caveSections[sectionIndex].yo2;
      anschlussYu = caveSections[sectionIndex].yu2;

      sectionId++;
      sectionCount++;
      sectionIndex++;

    // sound
      if (boom != null) { // players of the previous round
        boom.close();
        kasching.close();
      }
      gameSound = minim.loadFile("bubbles.mp3", 512);
      boom = minim.loadFile("explode.mp3", 512);
      kasching = minim.loadFile("kasching.mp3",512);
      gameSound.play();
      gameSound.loop(99);
  }

///// OBJECTS

class CaveSection {
  int id;
  float pos;
  float x1,x2;
  float yo1,yo2;
  float yu1,yu2;
  int farbe;
  boolean hitTest;
  float hitBorderO;
  float hitBorderU;
  float winkel;

  /**
   * x2 lies 100–150 px to the right; the top wall drifts ±50 (floored at 0); the gap is 30–150 px,
   * and a gap reaching below the screen is shifted up whole, keeping its height.
   */
  CaveSection(float _x1, float _yo1, float _yu1, int _id) {
    x1 = _x1;
    yo1 = _yo1;
    yu1 = _yu1;
    id = _id;
    x2 = x1 + random(100,150);
    yo2 = yo1 + random(-50,50);
    if (yo2<0) {
      yo2 = 0;
    }
    yu2 = yo2 + random(30,150);
    if (yu2>height) {
      yo2 -= yu2-height;
      yu2 = height;
    }

    hitTest = false;
    // hitBorderO is the lower of the two top endpoints and hitBorderU the higher of the bottom
    // ones; the slanted-wall test runs only past these.
    if (yo1 > yo2) {
      hitBorderO = yo1;
    }
    else {
      hitBorderO = yo2;
    }
    if (yu1 < yu2) {
      hitBorderU = yu1;
    }
    else {
      hitBorderU = yu2;
    }

    farbe = 255;
  }

  public void positionieren() {
    pos -= generalSpeed;
  }

  public boolean hitTest() {
    // Walls are tested only while the ship lies entirely within this section's horizontal span.
    if (ship.x-ship.sizeX/2 >= (pos+x1) && ship.x+ship.sizeX/2 <= (pos+x2)) {

      if (ship.y-ship.sizeY/2 < hitBorderO) {
        // The point order and the sign flip are chosen so that a negative winkel means the ship's
        // corner has crossed the wall line.
        if (yo1 > yo2) {
          winkel = winkelBerechnung(pos+x2, yo2, pos+x1, yo1, ship.x-ship.sizeX/2, ship.y-ship.sizeY/2);
        }
        else {
          winkel = winkelBerechnung(pos+x1, yo1, pos+x2, yo2, ship.x+ship.sizeX/2, ship.y-ship.sizeY/2)*(-1);
        }
      }

      if (ship.y+ship.sizeY/2 > hitBorderU && !(winkel<0)) { // keeps a top wall hit
        if (yu1 < yu2) {
          winkel = winkelBerechnung(ship.x-ship.sizeX/2, ship.y+ship.sizeY/2, pos+x1, yu1, pos+x2, yu2);
        }
        else {
          winkel = winkelBerechnung(pos+x1, yu1, pos+x2, yu2, ship.x+ship.sizeX/2, ship.y+ship.sizeY/2);
        }
      }

      // Once set, hitTest stays true for this section.
      if (winkel<0 && hitTest == false) {
        hitTest = true;
      }

    }
    return hitTest;
  }

  public void zeichnen() {
    noStroke();
    fill(farbe);
    quad(pos+x1,yo1,(pos)+x2,yo2,pos+x2,yu2,pos+x1,yu1);
  }

  /**
   * After game over, sections stop scrolling but are still drawn.
   */
  public void update() {
    if (collision < 5) {
      positionieren();
    }
    zeichnen();
  }
}

class Obstacle01 {
  float posX;
  float posY;
  float range;
  float speed;
  int dir;
  float x;
  float y;
  float angle;
  float s;
/**
  @param _posX: origin x-position
  @param _posY: top y-position of the cave
  @param _range: drehdurchmesser
*/
  Obstacle01(float _posX, float _posY, float _range) {
    // The orbit centre is the middle of the gap.
    posX = _posX;
    posY = _posY+_range/2;
    range = _range;
    s = 8;

    speed = generalSpeed;
    // parseInt(random(2)) gives 0 or 1, and 0 becomes -1, so the orbit turns either way at
    // generalSpeed degrees per frame.
    dir = parseInt(random(2));
    if (dir<1 || dir==2) {
      dir=-1;
    }

    angle = random(360);
  }

  public void positionieren() {
    posX -= generalSpeed;

    // The centre scrolls with the cave while the obstacle circles it at radius range/2.
    x = posX + cos(radians(angle))*(range/2);
    y = posY + sin( radians(angle))*(range/2);

    angle+=(speed*dir);

    // Wrapping keeps angle between -360 and 360.
    if (angle>360) {
      angle-=360;
    }
    else if (angle<-360) {
      angle+=360;
    }
  }

  public void hitTest() {
    // Box overlap: on both axes the centres are closer than the sum of the half sizes.
    if (abs(x-ship.x) < s/2+ship.sizeX/2 && abs(y-ship.y) < s/2+ship.sizeY/2 && collision == 0) {
      collision = 1;
    }
  }

  public void zeichnen() {
    noStroke();
    fill(255,0,0);
    rectMode(CENTER);
    rect(x,y,s,s);
  }

  public void update() {
    if (collision < 5) {
      hitTest();
      positionieren();
    }
    zeichnen();
  }
}

class Point {
  float posX;
  float posY;
  float range;
  float speed;
  float y;
  float angle;
  float s;
  int value;
  int farbe;
  boolean hit;
/**
  @param _posX: origin x-position
  @param _posY: top y-position of the cave
  @param _range: schwingungsweite
*/
  Point(float _posX, float _posY, float _range) {
    hit=false;
    posX = _posX;
    // The point bobs around the gap's middle with amplitude range/2.
    posY = _posY+_range/2;
    range = _range;
    s = 10;

    speed = generalSpeed;

    angle = random(360);

    // Value is 100, 200 or 300, and the switch gives each its own colour.
    value = parseInt(random(3))+1;
    value*=100;

    switch (value) { // color switch
      case 100:
        farbe = color(150,255,0);
        break;
      case 200:
        farbe = color(255,220,0);
        break;
      case 300:
        farbe = color(114,0,255);
        break;
    }

  }

  public void positionieren() {
    posX -= generalSpeed;

    y = posY + sin( radians(angle))*(range/2);

    angle+=speed;

    if (angle>360) {
      angle-=360;
    }
  }

  public void hitTest() {
    // hit prevents scoring twice; afterwards update no longer moves or draws the point.
    if (abs(posX-ship.x) < s/2+ship.sizeX/2 && abs(y-ship.y) < s/2+ship.sizeY/2 && hit == false) {
      score += value;
      hit = true;
      // Closing and reloading restarts the sound even if it is still playing.
      kasching.close();
      kasching = minim.loadFile("kasching.mp3",512);
      kasching.play();
    }
  }

  public void zeichnen() {
    stroke(farbe);
    strokeWeight(2);
    noFill();
    ellipse(posX,y,s,s);
  }

  public void update() {
    if (hit == false) {
      if (collision < 5) {
        hitTest();
        positionieren();
      }
      zeichnen();
    }
  }
}

class Score {
  float x;
  float y;
  PFont font;

  Score() {
    // Right-aligned text anchored 10 px from the right edge.
    x = width-10;
    y = 20;
    font = loadFont("AndaleMono-14.vlw");
  }

  public void zeichnen() {
    fill(0,255,0);
    textFont(font);
    textAlign(RIGHT);
    text("score: "+score,x,y);
  }

  public void update() {
    zeichnen();
  }
}

class Ship {
  float x;
  float y;
  float targetX;
  float targetY;
  float sizeX;
  float sizeY;
  float speed;
  int[] values;
  int[] tiltAusgleich;
  int[] tilt;

  /**
   * The readings taken at reset are subtracted from every later reading.
   */
  Ship(int[] _tiltAusgleich) {
    tilt = new int[2];
    sizeX = 10;
    sizeY = 5;

    x = targetX = width/2;
    y = targetY = height/2;
    speed = 2;

    tiltAusgleich = _tiltAusgleich;
  }

  public void positionieren() {
    values = Unimotion.getSMSArray();
    // Tilt is the reading minus the baseline.
    tilt[0] = values[0]-tiltAusgleich[0];
    tilt[1] = values[1]-tiltAusgleich[1];

    targetX = map(tilt[0], -20, 20, 0, width);
    targetY = map(tilt[1], 20, -20, 0, height);

    // Integer division: a tilt of 12 moves 2 px per frame, while tilts from -4 to 4 do not move
    // the ship.
    x += (tilt[0]/5);
    y -= (tilt[1]/5);


    // Only the side edges are checked here; top and bottom are left to the cave walls and Start.
    if (x-sizeX/2 < 0 || x+sizeX/2 > width) {
      if (collision == 0) {
        collision = 1;
      }
    }
  }

  public void zeichnen() {

    if (collision == 0) {
      noStroke();
      fill(72,180,255);
      rectMode(CENTER);
      rect(x,y,sizeX,sizeY);
    }
    else if (collision > 0 && collision < 5) {
      explode(x,y);
      collision++;
    }
  }

  public void update() {
    if (collision < 5) {
      positionieren();
      zeichnen();
    }
  }
}


class Start {
  float x;
  float y;
  float sizeY;

  /**
   * A white corridor 60 px high and a screen wide, centred vertically and scrolling left from x =
   * 0.
   */
  Start() {
    sizeY = 60;
    x = 0;
    y = height/2-sizeY/2;
  }

  public void positionieren() {
    x -= generalSpeed;
  }

  public void hitTest() {
    // A hit occurs when the ship sticks out above or below the corridor while it is still over the
    // corridor.
    if (((ship.y-ship.sizeY/2 < y) || (ship.y+ship.sizeY/2 > y+sizeY)) && collision == 0) {
      if (ship.x-ship.sizeX < x+width) {
        collision = 1;
      }
    }
  }

  public void zeichnen() {
    noStroke();
    fill(255);
    rectMode(CORNER);
    rect(x,y,width,sizeY);
  }

  public void update() {
    // Movement and testing stop once the corridor has fully left the screen or the game is over.
    if (x > -width && collision < 5) {
      hitTest();
      positionieren();
    }
    zeichnen();
  }
}

class GameOver {
  boolean showReplay;
  PFont font;
  PFont fontScore;
  PFont fontReplay;

  GameOver() {
    showReplay = false;

    font = loadFont("AndaleMono-60.vlw");
    fontScore = loadFont("AndaleMono-30.vlw");
    fontReplay = loadFont("AndaleMono-20.vlw");

  }

  public void zeichnen() {
    fill(255,0,0);
    textFont(font);
    textAlign(CENTER);
    text("GAME OVER",width/2,height/2+22);

    fill(0,255,0);
    textFont(fontScore);
    textAlign(CENTER);
    text("SCORE: "+score,width/2,height/2+70);

    // Toggling every 30 frames blinks the prompt about once a second at 30 fps.
    if (frameCount%30 == 0) {
      if (showReplay == true) {
        showReplay = false;
      }
      else {
        showReplay = true;
      }
    }
    if (showReplay == true) {
      fill(114,0,255,150);
      noStroke();
      rectMode(CENTER);
      rect(width/2,height/2+114,400,30);
      fill(255);
      textFont(fontReplay);
      textAlign(CENTER);
      text("* Press 'RIGHT' to play again! *",width/2,height/2+120);
    }

    // Raising go here enables the RIGHT restart in keyReleased and stops score increments.
    if (go == false) {
      go = true;
    }
  }

  public void update() {
    zeichnen();
  }

}

class StartScreen {
  PImage pic;
  PFont font;
  boolean show;

  StartScreen() {
    show = true;

    font = loadFont("AndaleMono-30.vlw");
    pic = loadImage("startScreen.png");
  }

  public void zeichnen() {
    image(pic,0,0);

    // The same 30-frame blink as the game-over prompt.
    if (frameCount%30 == 0) {
      if (show == true) {
        show = false;
      }
      else {
        show = true;
      }
    }
    if (show == true) {
      fill(255);
      textFont(font);
      textAlign(CENTER);
      text("* Press 'RIGHT' to play! *",width/2,height-50);
    }

  }

  public void update() {
    zeichnen();
  }
}

// end class: do not put below this point
   static public void main(String args[]) {
      // Starts the sketch in present mode with the given background and stop-button colours.
      PApplet.main(
         new String[] {
            "--present", "--bgcolor=#666666",
            "--stop-color=#cccccc", "CAVEHUNTER" });
   }
}
