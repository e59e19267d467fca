/*
 * Stand-in for the Spirit Chat server (the real one can't be had here): a small line-based chat
 * server for this machine. It keeps rooms by name with their players, passes chat lines to the
 * others in the room, and moves the room's planchette toward the latest position a player drags
 * it to, sending it to everyone with "On" and "Of" around the drag.
 * Start: java -cp target/classes chatserver.ChatServer [port]
 */
package chatserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChatServer {
    static final String ANY_ROOM = "\uFF8F\uFF8F\uFF8F";
    static final String RELEASE = "\uFF80";

    private final ServerSocket socket;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private int publicRooms;

    public ChatServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ticker.scheduleAtFixedRate(this::tick, 25, 25, TimeUnit.MILLISECONDS);
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7717;
        new ChatServer(port);
        System.out.println("Chat server stand-in on localhost:" + port);
    }

    public void close() throws IOException {
        ticker.shutdownNow();
        socket.close();
        synchronized (this) {
            for (Room room : rooms.values())
                for (Player player : room.players)
                    player.socket.close();
        }
    }

    private static class Player {
        final Socket socket;
        final PrintWriter out;
        String name;

        Player(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
        }

        void send(String line) {
            out.print(line + "\n");
            out.flush();
        }
    }

    private static class Room {
        final String name;
        final boolean open;
        final boolean spiritBot;
        final List<Player> players = new ArrayList<>();
        byte x, y, targetX, targetY;
        boolean moving;

        Room(String name, boolean open, boolean spiritBot) {
            this.name = name;
            this.open = open;
            this.spiritBot = spiritBot;
        }

        void sendAll(String line) {
            for (Player player : players)
                player.send(line);
        }

        void sendOthers(Player from, String line) {
            for (Player player : players)
                if (player != from)
                    player.send(line);
        }

        void sendPosition() {
            sendAll("P" + (char) x + (char) y);
        }
    }

    private void serve(Socket client) {
        Player player = null;
        Room room = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            player = new Player(client);
            player.send("Hello!");
            String request = in.readLine();
            player.name = in.readLine();
            if (request == null || player.name == null || request.length() < 6 || !request.startsWith("\uFF82\uFF80\u0003"))
                return;
            room = join(player, request.charAt(3) == 3, request.charAt(4) == 'N', request.substring(5, request.length() - 1));
            if (room == null) {
                Thread.sleep(500); // a moment to read the error before the connection ends
                return;
            }
            String line;
            while ((line = in.readLine()) != null && !line.equals("x")) {
                synchronized (this) {
                    if (line.startsWith("M") && line.length() > 1 && !line.equals("M" + RELEASE)) {
                        room.sendOthers(player, "M" + player.name + ": " + line.substring(1));
                    } else if (line.startsWith("P")) {
                        room.targetX = line.length() > 1 ? (byte) line.charAt(1) : room.x;
                        room.targetY = line.length() > 2 ? (byte) line.charAt(2) : room.y;
                        if (!room.moving)
                            room.sendAll("On");
                        room.moving = true;
                        step(room);
                    } else if (line.equals(RELEASE) && room.moving) {
                        room.moving = false;
                        room.sendAll("Of");
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the player is gone
        } finally {
            synchronized (this) {
                if (room != null) {
                    room.players.remove(player);
                    room.sendAll("M" + player.name + " left the seance.");
                    if (room.players.isEmpty())
                        rooms.remove(room.name);
                }
            }
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Puts the player in the room it asked for, or sends an error; a null room ends the connection. */
    private synchronized Room join(Player player, boolean spiritBot, boolean create, String name) {
        Room room = null;
        if (name.equals(ANY_ROOM)) {
            for (Room open : rooms.values())
                if (open.open)
                    room = open;
            if (room == null) {
                room = new Room("Public Room " + ++publicRooms, true, spiritBot);
                rooms.put(room.name, room);
            }
        } else if (name.trim().isEmpty()) {
            player.send("Error:Please enter a room name.");
        } else if (create && rooms.containsKey(name)) {
            player.send("Error:A room named " + name + " already exists.");
        } else if (!create && !rooms.containsKey(name)) {
            player.send("Error:There is no room named " + name + ".");
        } else {
            room = create ? new Room(name, false, spiritBot) : rooms.get(name);
            rooms.put(name, room);
        }
        if (room == null)
            return null;
        room.sendAll("M" + player.name + " joined the seance.");
        room.players.add(player);
        List<String> names = new ArrayList<>();
        for (Player p : room.players)
            names.add(p.name);
        player.send("M" + room.name);
        player.send("connected");
        player.send("MWelcome to " + room.name + ", " + player.name + ".");
        player.send("MAt the table: " + String.join(", ", names) + ". Spirit Bot: " + (room.spiritBot ? "on" : "off") + ".");
        return room;
    }

    private synchronized void tick() {
        for (Room room : rooms.values())
            if (room.moving)
                step(room);
    }

    /** Moves the planchette up to two steps toward the target, then sends where it is to all. */
    private static void step(Room room) {
        room.x = toward(room.x, room.targetX);
        room.y = toward(room.y, room.targetY);
        room.sendPosition();
    }

    private static byte toward(byte from, byte to) {
        int next = from + Math.max(-2, Math.min(2, to - from));
        // '\n' and '\r' would end the line early
        if (next == '\n' || next == '\r')
            next += next > from ? 1 : -1;
        return (byte) next;
    }
}
